/**
 * Play state of one map object's clip. playMode 1 plays clip, 2 plays animGroups.clipIds[clip].
 */
public final class SpriteAnim {
	short clip;
	byte frame;
	int loop;
	int ticks;
	byte playMode = 1;
	short box;
}
