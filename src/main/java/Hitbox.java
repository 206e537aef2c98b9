/**
 * A mover's box around its sprite and the clips it plays for each direction and phase.
 */
public final class Hitbox {
	short offX;
	short offY;
	short w;
	short h;
	byte moveState;
	byte kind;
	short idleUp;
	short idleLeft;
	short idleRight;
	short idleDown;
	short walkUp;
	short walkLeft;
	short walkRight;
	short walkDown;
	short attackLeft;
	short attackRight;
}
