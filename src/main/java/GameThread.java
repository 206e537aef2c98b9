/*
 * Runs the game's main loop on its own thread, driving a state machine stored in the shared
 * GameState through integer codes in game.state. Each pass waits out any pause, advances the frame
 * counter, keeps the current music going, and runs the handler for the current state. State 0
 * reads the configuration, 700 loads assets and shows the start menu, 200 loads a level, 300 is
 * play, and 100, 600, 900 and 1000 cover other screens. After the handler, the pass releases
 * input, repaints the canvas, and sleeps before the next pass. The controllers built in the
 * constructor are stored on the same GameState, so the handlers reach each other through that
 * object.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class GameThread extends Thread {

  /** Tham chiếu đến màn hình vẽ. */
  GameScreen canvas = null;
  /** Bộ mô hình trạng thái trò chơi. */
  private GameState game = null;
  /** Bộ xử lý nhập liệu. */
  private InputState input = null;

  /** Trễ khung hình cơ sở. */
  static      int frameDelay  = 10;
  /** Giá trị cơ sở dùng để điều chỉnh thời gian ngủ. */
  private     int speedBase   = frameDelay;
  /** Thời gian ngủ (mili giây) giữa mỗi bước lặp. */
  private     int sleepMs     = 100;
  /** Cờ cho biết trò chơi đang chạy. */
  boolean            running      = true;

  /**
   * Khởi tạo luồng cùng các bộ điều khiển phụ thuộc.
   */
  public GameThread(GameScreen canvas, GameState game, InputState input) {
    // The thread keeps its own references to the canvas, state and input. It also passes itself,
    // game and input to each controller, so those controllers share one GameState with the loop.
    this.canvas     = canvas;
    this.game       = game;
    this.input      = input;
    // Each controller is assigned to a field on game so the state handlers in run() can reach it
    // through game. The loop later sets game.menu to null when it leaves state 700.
    this.game.license    = new LicenseChecker(this, this.game, this.input);
    this.game.menu       = new MenuController(this, this.game, this.input);
    this.game.screen     = new ScreenController(this, this.game, this.input);
    this.game.logic      = new GameLogic(this, this.game, this.input);
    this.game.sound      = new SoundPlayer(this.game);
  }

  /**
   * Vòng lặp trò chơi chính: quản lý trạng thái tạm dừng, chuyển màn,
   * phát âm, rồi vẽ.
   */
  public final void run() {
    // OutOfMemoryError is the only error caught at this level. Other exceptions thrown outside the
    // inner try blocks end run() and the thread with it.
    try {
      while (running) {
        // Spins in 1 ms sleeps while the game is paused or a sound stop is pending. Nothing else
        // runs during that time: no frame counting, no logic and no repaint.
        while (game.paused || game.soundStopping) {
          if (game.soundStopping) {
            game.sound.stopAll();
          }
          // Only key code 13 ends the sound-stopping wait. The input is cleared afterwards so the
          // same press is not seen again by the state handler in this pass.
          if (game.soundStopping && input.isPressed((byte)13)) {
            game.soundStopping = false;
            input.clearAll();
          }
          try {
            sleep(1);
          } catch (Exception error) { error.printStackTrace(); }
        }

        // Wraps before overflow: once frame reaches Integer.MAX_VALUE-1, the next pass sets it to
        // 0. Code using frame % n therefore never sees a negative value.
        if (game.frame < Integer.MAX_VALUE-1) game.frame++;
        else game.frame = 0;
        // Records the state from before the handler runs. The check after the switch compares it
        // with game.state to detect a transition made this frame.
        game.lastState = game.state;

        // Keeps the current track going on every frame. It is skipped in state 200, while a level
        // loads, and in subState 413, where the clock-driven branch of state 300 starts the title
        // music itself.
        if (game.state != 200 && !(game.subState == 413) &&
            game.sound != null) {
          game.sound.play(game.currentMusic, game.musicLoops);
        }

        switch (game.state) {
          case 0: {
            // Đọc cấu hình trò chơi
            DataReader reader = new DataReader(game);
            // The reset comes before any field is read from the stream. Every value assigned below
            // then replaces a default, and any field left unread after a failure keeps that
            // default.
            game.reset();
            try {
              // Opens the "/Var" resource. Every later read must happen in the file's fixed field
              // order; a readNumber, readStringEx or readSkin whose result is dropped only moves
              // the stream past that field so the following reads line up.
              final DataInputStream inStream    = new DataInputStream(LicenseChecker.openResource(reader.getClass(), "/Var"));
              // DataInputStream.readInt reads four bytes in big-endian order. The value is cast to
              // a byte, so only its low eight bits are kept.
              reader.game.platform = (byte)( inStream.readInt() );
              reader.game.platform = 0;
              System.out.println("### intPlat:" + reader.game.platform);
              // Trims rowHeight by 2, 3 or 4 depending on the platform code. Codes not listed
              // leave it unchanged. For example, a rowHeight of 20 with platform 5 becomes 16.
              switch (reader.game.platform) {
                case 0:
                case 11:
                  reader.game.rowHeight -= 3;
                  break;
                case 2:
                  reader.game.rowHeight -= 2;
                  break;
                case 5:
                  reader.game.rowHeight -= 4;
                  break;
                case 6:
                case 7:
                  reader.game.rowHeight -= 3;
                  break;
                case 8:
                  reader.game.rowHeight -= 3;
                  break;
                case 10:
                  reader.game.rowHeight -= 2;
                  break;
              }
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              DataReader.readStringEx(inStream);
              DataReader.readStringEx(inStream);
              DataReader.readStringEx(inStream);
              DataReader.readStringEx(inStream);
              DataReader.readStringEx(inStream);
              DataReader.readStringEx(inStream);
              DataReader.readStringEx(inStream);
              DataReader.readStringEx(inStream);
              DataReader.readStringEx(inStream);
              // The same number seeds both playerLives and lives, so both start equal.
              reader.game.playerLives = reader.readNumber(inStream);
              reader.game.lives = reader.game.playerLives;
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.game.r2s = reader.readNumber(inStream);
              reader.game.maxR2s = reader.readNumber(inStream);
              reader.game.r2sStep = reader.readNumber(inStream);
              reader.game.hidden = reader.readNumber(inStream);
              // Replaces the r2s value read just above with a derived one. For example, maxR2s 5
              // and hidden 3 give 5 * 3 + 10 = 25.
              reader.game.r2s = reader.game.maxR2s * reader.game.hidden + 10;
              // The high score is copied into hiScore as well, so both fields start from the same
              // stored value.
              reader.game.highScore = reader.readNumber(inStream);
              reader.game.hiScore = reader.game.highScore;
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              DataReader.readStringEx(inStream);
              DataReader.readStringEx(inStream);
              DataReader.readStringEx(inStream);
              DataReader.readStringEx(inStream);
              // These calls check the string against "1" but keep no result, so they only consume
              // the field.
              DataReader.readStringEx(inStream).equals("1");
              DataReader.readStringEx(inStream).equals("1");
              DataReader.readStringEx(inStream).equals("1");
              DataReader.readStringEx(inStream).equals("1");
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              DataReader.readStringEx(inStream).equals("1");
              DataReader.readStringEx(inStream).equals("1");
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readSkin(inStream);
              reader.game.tileW = reader.readNumber(inStream);
              reader.game.tileH = reader.readNumber(inStream);
              // Sets touchMode from a stored number, where 1 means true and any other value means
              // false. The next line then sets the field again.
              if (reader.readNumber(inStream) == 1)
              {
                reader.game.touchMode = true;
              }
              else
                reader.game.touchMode = false;
              reader.game.touchMode = false;
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              DataReader.readStringEx(inStream);

              // readSkin returns an int array. The first array read here becomes the skins table,
              // and the two that follow are skipped.
              reader.game.skins = reader.readSkin(inStream);
              reader.readSkin(inStream);
              reader.readSkin(inStream);
              // The fourth array holds the player's stats in a fixed layout. The loop below
              // spreads it across the stat fields by position.
              int stats[] = reader.readSkin(inStream);
              for(int i=0;i<stats.length;i++)
              {
                // The layout by index is as follows. Indexes 0–32 go to intStats. 33 is baseSpeed.
                // 34–35 go to shortStatsA[0–1], and 36–46 to shortStatsB[0–10]. 47–52 are single
                // fields from maxHp to magic. 53–59 go to shortStatsC[0–6], and 60–72 to
                // shortStatsD[0–12]. 73–76 are luck, gold, exp and level. Indexes above 76 are
                // ignored.
                if      ( i<=32 )  reader.game.intStats[i]      = stats[i];
                else if ( i==33      )  reader.game.baseSpeed   = (short)stats[i]          ;
                else if ( i<=35      )  reader.game.shortStatsA[i-34] = (short)stats[i];
                else if ( i<=46      )  reader.game.shortStatsB[i-36] = (short)stats[i];
                else if ( i==47      )  reader.game.maxHp   = (short)stats[i]             ;
                else if ( i==48      )  reader.game.maxMp   = (short)stats[i]             ;
                else if ( i==49      )  reader.game.armor   = (short)stats[i]             ;
                else if ( i==50      )  reader.game.attackPower   = (short)stats[i]       ;
                else if ( i==51      )  reader.game.defense   = (short)stats[i]           ;
                else if ( i==52      )  reader.game.magic   = (short)stats[i]             ;
                else if ( i<=59      )  reader.game.shortStatsC[i-53] = (short)stats[i]   ;
                else if ( i<=72      )  reader.game.shortStatsD[i-60] = (short)stats[i]   ;
                else if ( i==73      )  reader.game.luck    = (short)stats[i]             ;
                else if ( i==74      )  reader.game.gold    = (short)stats[i]             ;
                else if ( i==75      )  reader.game.exp     = (short)stats[i]             ;
                else if ( i==76      )  reader.game.level   = (short)stats[i]             ;
              }
              reader.readSkin(inStream);
              reader.readSkin(inStream);

              // Three reward values are read with readValue rather than readNumber, in the order
              // of slots 0, 1 and 2.
              reader.game.rewards[0]          = reader.readValue(inStream);
              reader.game.rewards[1]          = reader.readValue(inStream);
              reader.game.rewards[2]          = reader.readValue(inStream);

              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.game.stageCount = reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.game.menuMusic  = DataReader.readStringEx(inStream);
              reader.readNumber(inStream);
              reader.game.bonusFrames = reader.readNumber(inStream);
              reader.readNumber(inStream);
              reader.readNumber(inStream);
              // The config is applied only after the last field has been read. If an exception
              // occurs earlier, control jumps to the catch block and this call is skipped.
              reader.game.applyConfig();
              inStream.close();
            }
            catch(Exception ex)
            {
              // A read failure is only printed. Loading still moves on to state 700, using
              // whatever fields were set before the failure.
              System.out.println(ex.toString());
            }
            // These steps run whether or not the read succeeded. They move the game to state 700,
            // so state 0 runs at most once per visit.
            reader.reset();
            game.prepare();
            game.state = 700;
            game.initialized = true;
            LicenseChecker.verify();
            break;
          }
          case 100:
            // The update runs first. input.releaseAll then runs here, and once more after the
            // switch.
            game.screen.update();
            input.releaseAll();
            break;
          case 200:
            // A choice of -1 means no load has been tried yet, so logic.load() runs once and its
            // result is kept in choice. Later frames only wait for the fade.
            if (game.choice == -1) {
              game.choice = game.logic.load();
            }
            if (game.choice == 0) {
              // A load that failed goes back to the menu instead of into play.
              game.choice = -1;
              game.resetLevel(false);
            }
            // The level is entered only when fade reaches exactly 100. choice goes back to -1 so
            // the next visit to state 200 loads again, and play starts in subState 401 with the
            // title music.
            if (game.fade == 100) {
              game.choice = -1;
              game.state = 300;
              game.subState = 401;
              game.currentMusic = game.titleMusic;
              game.sound.play(game.titleMusic);
            }
            break;
          case 300:
            // SubState 413 skips all play logic. In that subState, only the clock check in the
            // else branch below runs.
            if (game.subState != 413) {
		            GameLogic logic = game.logic;
		            // Play uses a frame delay of 18 unless this is a replay or the player is in
		            // state 6, in which case it uses 10.
		            if (!logic.gameState.replay && 
		                (logic.gameState.player == null || 
		                 logic.gameState.player.state != 6))
		              frameDelay = 18;
		            else frameDelay = 10;

                // Di chuyển các đối tượng tự hành
                try {
                  GameLogic rules = logic;
                  // Each mover drives one map object, found through spriteIndex. The object's
                  // anim.box selects the hitbox that supplies its trigger area, clip ids and
                  // behaviour kind.
                  for (int m = 0; m < rules.gameState.movers.length; m++) {
                    SpriteMover mover = rules.gameState.movers[m];
                    MapObject sprite = rules.gameState.mapObjects[mover.spriteIndex];
                    Hitbox box = rules.gameState.hitboxes[sprite.anim.box];

                    // Checks whether the player's position falls inside the hitbox rectangle. For
                    // example, sprite.x 100, offX 20 and w 40 accept posX from 80 to 120. Inside
                    // the box, the mover takes the box's moveState. Outside it, the mover falls
                    // back to 0, except that state 1 is kept so a jump in progress can finish.
                    if (rules.gameState.player.posX >= 
                        (sprite.x - box.offX) && 
                        rules.gameState.player.posX <= 
                        ((sprite.x - box.offX) + box.w) && 
                        rules.gameState.player.posY >= 
                        (sprite.y - box.offY) && 
                        rules.gameState.player.posY <= 
                        ((sprite.y - box.offY) + box.h))
                      mover.state = box.moveState;
                    else if (mover.state != 1) mover.state = 0;

                    // The old direction and phase are saved so the phase switch below can tell
                    // whether anything changed. A new clip is scheduled only on a change, which
                    // stops the same animation from restarting every frame.
                    boolean blocked = false;
                    boolean left = false;
                    boolean right = false;
                    byte oldDir  = mover.dir;
                    byte oldPhase = mover.phase;
                    switch (mover.state) {
                      case 0:
                        // In state 0 the mover acts by box.kind. Kind 1 picks left or right every
                        // 20 frames and every third frame rolls whether to walk. Kind 2 rerolls
                        // one of four directions and walking every frame. Kind 3 only turns, every
                        // 10 frames. Kind 4 plays its attack clips.
                        switch (box.kind) {
                          case 1:
                            if (rules.gameState.frame % 20 == 0) {
                              int r = rules.gameState.randomRange(1, 2);
                              if (r == 1) mover.dir = 4;
                              else if (r == 2) mover.dir = 6;
                            }
                            if (rules.gameState.frame % 3 == 0) {
                              if (rules.gameState.roll(200)) {
                                mover.phase = 1;
                              } else {
                                mover.phase = 0;
                              }
                            }
                            break;
                          case 2:
                            int R = rules.gameState.randomRange(1, 4);
                            if (R == 1) mover.dir = 4;
                            else if (R == 2) mover.dir = 6;
                            else if (R == 3) mover.dir = 2;
                            else if (R == 4) mover.dir = 8;
                            if (rules.gameState.roll(700))
                              mover.phase = 1;
                            else mover.phase = 0;
                            break;
                          case 3:
                            if (rules.gameState.frame % 10 == 0) {
                              // randomRange(0, 2) can return 0, which leaves the direction
                              // unchanged, so this kind sometimes keeps facing the same way at a
                              // turn.
                              int x = rules.gameState.randomRange(0, 2);
                              if (x == 1) mover.dir = 4;
                              else if (x == 2) mover.dir = 6;
                            }
                            break;
                          case 4:
                            int n = rules.gameState.animations.
                                     frames[sprite.anim.clip].length;
                            // When the clip is on its last frame and has used up its loop count,
                            // this schedules the other attack clip. That makes the object
                            // alternate between attackLeft and attackRight.
                            if (sprite.anim.frame == n - 1) {
                              if (sprite.anim.clip != box.attackLeft &&
                                  sprite.anim.loop ==
                            rules.gameState.animations.loops[sprite.anim.clip])
                                rules.gameState.license.schedule(0, 0, -1, 
                                  sprite.id, 2, box.attackLeft , true);
                              else if (sprite.anim.clip != box.attackRight &&
                              sprite.anim.loop ==
                          rules.gameState.animations.loops[sprite.anim.clip])
                                rules.gameState.license.schedule(0, 0, -1, 
                                  sprite.id, 2, 
                                  box.attackRight, true);
                            }
                            break;
                        }
                        break;
                      case 1:
                        // The jump is set up only once. It moves 5 px away from the side the
                        // player is on and 8 px upward per frame, and phase 2 then applies that
                        // motion every frame. The mover stays in phase 2 until it is sent home.
                        if (mover.phase != 2) {
                          if (rules.gameState.player.posX >= 
                              sprite.x) {
                            mover.dir  = 4;
                            mover.dx = -5;
                            mover.dy = -8;
                          } else {
                            mover.dir  = 6;
                            mover.dx = 5;
                            mover.dy = -8;
                          }
                          mover.phase = 2;
                        }
                        break;
                      case 3:
                        // State 3 turns the object toward the player, then hands off to phase 4,
                        // which chooses between walking and attacking.
                        if (rules.gameState.player.posX >= sprite.x) {
                          mover.dir  = 6;
                        } else {
                          mover.dir  = 4;
                        }
                        mover.phase = 4;
                        break;
                    }

                    int dist;
                    switch (mover.phase) {
                      case 0:
                        // The idle phase zeroes the velocity on every frame. A clip is scheduled
                        // only when the phase or direction has just changed.
                        mover.dx = 0;
                        mover.dy = 0;
                        if (oldPhase == mover.phase && oldDir == mover.dir)
                          break;
                        switch (mover.dir) {
                          case 2:
                            rules.gameState.license.schedule(0, 0, -1, 
                              sprite.id, 2, box.idleUp   , true);
                            break;
                          case 4:
                            rules.gameState.license.schedule(0, 0, -1, 
                              sprite.id, 2, box.idleLeft , true);
                            break;
                          case 6:
                            rules.gameState.license.schedule(0, 0, -1, 
                              sprite.id, 2, box.idleRight, true);
                            break;
                          case 8:
                            rules.gameState.license.schedule(0, 0, -1, 
                              sprite.id, 2, box.idleDown , true);
                            break;
                        }
                        break;
                      case 1:
                        // The walk speed is set only when the phase or direction changes.
                        // Otherwise dx and dy keep their values from the frame before. Direction 2
                        // uses negative dy and direction 4 uses negative dx.
                        if (oldPhase == mover.phase && oldDir == mover.dir)
                          break;
                        switch (mover.dir) {
                          case 2:
                            rules.gameState.license.schedule(0, 0, -1, 
                              sprite.id, 2, box.walkUp   , true);
                            mover.dy = (byte)-mover.speed;
                            break;
                          case 4:
                            rules.gameState.license.schedule(0, 0, -1, 
                              sprite.id, 2, box.walkLeft , true);
                            mover.dx = (byte)-mover.speed;
                            break;
                          case 6:
                            rules.gameState.license.schedule(0, 0, -1, 
                              sprite.id, 2, box.walkRight, true);
                            mover.dx = mover.speed;
                            break;
                          case 8:
                            rules.gameState.license.schedule(0, 0, -1, 
                              sprite.id, 2, box.walkDown , true);
                            mover.dy = mover.speed;
                            break;
                        }
                        break;
                      case 2:
                        if (oldPhase != mover.phase || oldDir != mover.dir)
                          switch (mover.dir) {
                            case 4:
                              rules.gameState.license.schedule(0, 0, -1, 
                                sprite.id, 2, box.attackLeft , true);
                              break;
                            case 6:
                              rules.gameState.license.schedule(0, 0, -1, 
                                sprite.id, 2, box.attackRight, true);
                              break;
                          }
                        // Phase 2 moves the sprite directly by dx and dy. It does so before the
                        // collision check below and whether or not that check passes.
                        sprite.x += mover.dx;
                        sprite.y += mover.dy;
                        break;
                      case 4:
                        // Only the horizontal distance counts. Within 36 px the object stops and
                        // attacks; farther away it walks toward the player at mover.speed. dx is
                        // then used as a flag: 0 while attacking and nonzero while walking, so
                        // each clip is scheduled once per switch.
                        dist = Math.abs(rules.gameState.player.posX - sprite.x);
                        switch (mover.dir) {
                          case 4:
                            if (dist < 36) {
                              if (mover.dx != 0 || oldPhase != mover.phase || 
                                  oldDir != mover.dir) {
                                rules.gameState.license.schedule(0, 0, -1, 
                                  sprite.id, 2, 
                                  box.attackLeft , true);
                                mover.dx = 0;
                              }
                            } else if (mover.dx == 0 || oldPhase != mover.phase ||
                              oldDir != mover.dir) {
                              rules.gameState.license.schedule(0, 0, -1, 
                                sprite.id, 2, box.walkLeft , 
                                true);
                              mover.dx = (byte)-mover.speed;
                            }
                            break;
                          case 6:
                            if (dist < 36) {
                              if (mover.dx != 0 || oldPhase != mover.phase || 
                                  oldDir != mover.dir) {
                                rules.gameState.license.schedule(0, 0, -1, 
                                  sprite.id, 2, 
                                  box.attackRight, true);
                                mover.dx = 0;
                              }
                            } else if (mover.dx == 0 || oldPhase != mover.phase ||
                              oldDir != mover.dir) {
                              rules.gameState.license.schedule(0, 0, -1, 
                                sprite.id, 2, box.walkRight, 
                                true);
                              mover.dx = mover.speed;
                            }
                            break;
                        }
                        break;
                    }

                    // Movers whose box.moveState is 1 skip this collision step. The other movers
                    // probe the two corners 11 px out on the side they face and move only when
                    // both isFree calls return true.
                    if (box.moveState != 1) {
                      int x  = sprite.x;
                      int y  = sprite.y;
                      byte dx = mover.dx;
                      byte dy = mover.dy;
                      int dir = mover.dir;
                      blocked = false;
                      switch (dir) {
                        case 4:
                          left  = rules.isFree(x - 11, y - 11,dx, dy);
                          right = rules.isFree(x - 11, y + 11,dx, dy);
                          blocked = left && right;
                          break;
                        case 6:
                          left  = rules.isFree(x + 11, y - 11,dx, dy);
                          right = rules.isFree(x + 11, y + 11,dx, dy);
                          blocked = left && right;
                          break;
                        case 2:
                          left  = rules.isFree(x - 11, y - 11,dx, dy);
                          right = rules.isFree(x + 11, y - 11,dx, dy);
                          blocked = left && right;
                          break;
                        case 8:
                          left  = rules.isFree(x - 11, y + 11,dx, dy);
                          right = rules.isFree(x + 11, y + 11,dx, dy);
                          blocked = left && right;
                          break;
                      }
                      if ( blocked ) {
                        sprite.x += mover.dx;
                        sprite.y += mover.dy;
                        // After a move, the new position is passed to license.moveSprite as well
                        // as stored on the sprite, so both hold the same coordinates.
                        rules.gameState.license.moveSprite(
                      	sprite.id, sprite.x, sprite.y);
                        }
                    }
                    // A jumping mover whose tile leaves the visible rows or columns is reset. It
                    // goes back to its home position, faces direction 6, stands idle, and has its
                    // idle-right clip scheduled.
                    if (mover.state == 1 &&
                        (sprite.row < rules.gameState.viewTop || 
                         sprite.row > rules.gameState.viewBottom || 
                         sprite.col < rules.gameState.viewLeft || 
                         sprite.col >= rules.gameState.viewRight)) {
                      mover.state = 0;
                      mover.dx    = 0;
                      mover.dy    = 0;
                      mover.dir   = 6;
                      mover.phase = 0;
                      sprite.x = mover.homeX;
                      sprite.y = mover.homeY;
                      rules.gameState.license.schedule(0, 0, -1, sprite.id,
                                        2, box.idleRight, false);
                    }
                  }
                } catch(Exception error) {
                  error.printStackTrace();
                }

                // Chạy hoạt ảnh cho các đối tượng trong vùng nhìn thấy
                GameLogic animator = logic;
                // Only tiles inside the view rectangle are animated. viewBottom and viewRight are
                // exclusive bounds here, and each layer is a flat array indexed as row * mapWidth
                // + col.
                for (int layer = 0; layer < animator.gameState.layerCount; layer++) {
                  for (int row = animator.gameState.viewTop; row < animator.gameState.viewBottom; row++) {
                    for (int col = animator.gameState.viewLeft; col < animator.gameState.viewRight; col++) {
                      short index;
                      SpriteAnim anim;
                      // A cell is animated only if it holds an object index of 0 or more, that
                      // object has an anim, the anim's playMode is 1 or 2, and the object's
                      // animating flag is set.
                      if ((index = animator.gameState.tileLayers[layer][row * animator.gameState.mapWidth + col]) >= 0
                          && (anim = animator.gameState.mapObjects[index].anim) != null
                          && (anim.playMode == 1 || anim.playMode == 2)
                          && animator.gameState.mapObjects[index].animating) {
                        short clip = -1;
                        // Mode 1 plays anim.clip directly. Mode 2 treats anim.clip as a group
                        // index and looks up the real clip in animGroups.clipIds.
                        if (anim.playMode == 1) {
                          clip = anim.clip;
                        } else if (anim.playMode == 2) {
                          clip = animator.gameState.animGroups.clipIds[anim.clip];
                        }
                        byte frameCount = (byte) animator.gameState.animations.frames[clip].length;
                        byte frame = anim.frame;
                        // A frame index past the end of the clip is only logged. The anim then
                        // stays frozen at that frame, because the advance below is skipped.
                        if (frame >= animator.gameState.animations.frames[clip].length) {
                          System.out.println(new StringBuffer()
                              .append("ph\u00e1t ho\u1ea1t \u1ea3nh v\u01b0\u1ee3t qu\u00e1 t\u1ed5ng s\u1ed1 khung h\u00ecnh ")
                              .append(animator.gameState.animations.frames[clip].length)
                              .append(" khung hi\u1ec7n t\u1ea1i").append(frame).toString());
                        } else {
                          short frameId = animator.gameState.animations.frames[clip][anim.frame];
                          anim.ticks++;
                          // Frames advance by tick count: anim.ticks grows each pass until it
                          // reaches the duration of the current frame id, then the next frame
                          // starts at 0 ticks.
                          if (anim.ticks >= animator.gameState.frameDurations[frameId]) {
                            anim.ticks = 0;
                            anim.frame++;
                            if (anim.frame >= frameCount) {
                              anim.loop++;
                              anim.frame = 0;
                              // A loop limit of -1 repeats the clip forever. Otherwise, once the
                              // loop count reaches the limit, the anim holds the last frame. For
                              // example, with a limit of 2 and 4 frames, it stays on frame 3 after
                              // the second pass. Finishing endClip this way schedules
                              // afterEndClip.
                              if (animator.gameState.animations.loops[clip] == -1) {
                                anim.loop = 0;
                              } else if (anim.loop >= animator.gameState.animations.loops[clip]) {
                                anim.loop = animator.gameState.animations.loops[clip];
                                anim.frame = (byte) (frameCount - 1);
                                if (anim.clip == animator.gameState.endClip) {
                                  animator.gameState.license.schedule(-1, -1, -1, index, 2,
                                      animator.gameState.afterEndClip, false);
                                }
                              }
                              // A one-shot object is rewound to frame 0, marked as not animating,
                              // and stopped after its first full pass. That happens even if it
                              // also reached its loop limit.
                              if (animator.gameState.mapObjects[index].oneShot) {
                                anim.loop = 0;
                                anim.frame = 0;
                                animator.gameState.mapObjects[index].animating = false;
                                animator.gameState.license.stopSprite(index, 0, 0, true);
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }

		            GameState state = logic.gameState;
		            if (logic.gameState.subState == 415) {  // CUON
		              if (!logic.gameState.exitRequested) {
		                // Holding or pressing key 15 raises scrollSpeed up to 10, and key 14
		                // lowers it to at least 1. Key 13 leaves to the menu. With none of these,
		                // scrollSpeed returns to 1.
		                if (logic.input.isPressed((byte)15) || 
		                    logic.input.isActive((byte)15)) {
		                  if (logic.gameState.scrollSpeed < 10) 
		                    logic.gameState.scrollSpeed++;
		                } else if (logic.input.isPressed((byte)14) || 
		                           logic.input.isActive((byte)14)) {
		                  if (logic.gameState.scrollSpeed > 1) 
		                    logic.gameState.scrollSpeed--;
		                } else if (logic.input.isPressed((byte)13)) {
		                  logic.gameState.resetLevel(true);
		                  logic.gameState.currentMusic = 
		                            logic.gameState.menuMusic;
		                  logic.gameState.sound.play(
		                            logic.gameState.menuMusic);
		                } else logic.gameState.scrollSpeed = 1;
		                // y is the top of the last row. For example, scrollY 200, rowCount 5,
		                // rowHeight 10 and rowGap 6 give 200 + 4 * 16 = 264. Once y is above lineY,
		                // scrolling ends, flag 44 is set and subState returns to 401.
		                int y = state.scrollY + 
		                  ((state.rowCount - 1) * 
		                   (state.rowHeight + state.rowGap));
		                if (y < state.lineY) {
		                  state.scrollSpeed = 0;
		                  state.progressFlags[44] = 1;
		                  state.subState = 401;
		                }
		                // Scrolling moves up by scrollSpeed per frame. For mapType 1 it only
		                // starts once rowIndex reaches 7, and other map types do not scroll here.
		                if (state.mapType == 1 && state.rowIndex >= 7)
		                  state.scrollY -= state.scrollSpeed;
		                else if (state.mapType == 0)
		                  state.scrollY -= state.scrollSpeed;
		              } else if (state.scrollSpeed > 30 || 
		                     logic.input.isPressed((byte)13)) {
		                // After an exit request, the scroll only waits until scrollSpeed goes
		                // above 30 or key 13 is pressed, then returns to the menu music.
		                state.resetLevel(true);
		                state.currentMusic = state.menuMusic;
		                state.sound.play(state.menuMusic);
		              }
		            } else if (state.choosing) {
		              state.player.refresh();
		              // choiceResult -1 means the two-item prompt is still open. Keys 16 and 17
		              // move between items 0 and 1, wrapping at either end. Key 18 or 12 confirms:
		              // item 0 sets choiceResult to 1 or 2 depending on isChosen(0), and item 1
		              // closes the prompt.
		              if (state.choiceResult == -1) {
		                if (logic.input.isPressed((byte)18)
		                 || logic.input.isPressed((byte)12) ) 
		                {
		                  if (state.choiceIndex == 0) 
		                    if (state.isChosen(0)) 
		                      state.choiceResult = 1;
		                    else state.choiceResult = 2;
		                  else state.choosing = false;
		                  state.dialogY = -100;
		                  state.effectTimer = -1;
		                } else if (logic.input.isPressed((byte)13)) {
		                  state.choosing = false;
		                  state.dialogY = -100;
		                  state.effectTimer = -1;
		                } else if (logic.input.isPressed((byte)16)) {
		                  state.choiceIndex--;
		                  if (state.choiceIndex < 0) 
		                    state.choiceIndex = 1;
		                } else if (logic.input.isPressed((byte)17)) {
		                  state.choiceIndex++;
		                  if (state.choiceIndex > 1) 
		                    state.choiceIndex = 0;
		                }
		              } else if (logic.input.isPressed((byte)18)) {
		                state.choosing = false;
		                state.choiceResult = -1;
		                state.dialogY = -100;
		              }
		            } else {
		              state.player.refresh();
		              byte stepNo = state.units[state.player.index].step;
		              int id = state.player.index;
		              // Calls finishMove only when progress flag 49 is clear, the unit's step is
		              // within its action list, that action's step matches the player's frame, and
		              // stepCount exceeds the action's key count.
		              if (state.progressFlags[49] == 0 && 
		                  stepNo < state.units[id].actions.length && 
		                  state.units[id].actions[state.units[id].step].step 
		                  == state.player.frame && 
		                  state.player.stepCount > 
		                  state.units[id].actions[state.units[id].step].keys.length)
		                state.player.finishMove();
		              if (state.menuOpen) {
		                state.tickTimers();
		                state.waitFrames++;
		                // When playerLives is 55, the menu returns to the main screen on its own
		                // once waitFrames passes 10, without any key press.
		                if (state.playerLives == 55) {
		                  if (state.waitFrames > 10) {
		                    state.waitFrames = 0;
		                    state.resetLevel(true);
		                    state.currentMusic = state.menuMusic;
		                    state.sound.play(state.menuMusic);
		                  }
		                } else if (state.waitFrames > 3) {
		                  // Input is ignored for the first 3 frames after the menu opens, counted
		                  // by waitFrames. After that, key 13 always returns to the menu. The
		                  // two-item choice is offered only when the first menu label differs from
		                  // a fixed text.
		                  if (logic.input.isPressed((byte)13)) {
		                    state.waitFrames = 0;
		                    state.resetLevel(true);
		                    state.currentMusic = state.menuMusic;
		                    state.sound.play(state.menuMusic);
		                  } else if (!state.menuLabels[0].equals(
		                              "Ch\u01b0a l\u01b0u")) {
		                    if (logic.input.isPressed((byte)16)) {
		                      state.choiceIndex--;
		                      if (state.choiceIndex < 0) 
		                        state.choiceIndex = 1;
		                    } else if (logic.input.isPressed((byte)17)) {
		                      state.choiceIndex++;
		                      if (state.choiceIndex > 1) 
		                        state.choiceIndex = 0;
		                    } else if (logic.input.isPressed((byte)18) 
		                            || logic.input.isPressed((byte)12)) {
		                      // Item 0 resets the state, marks the session as not new and coming
		                      // from a save, and switches to state 200 to load it. Item 1 returns
		                      // to the main menu.
		                      if (state.choiceIndex == 0) {
		                        state.reset();
		                        state.isNewGame = false;
		                        state.fromSave = true;
		                        state.state = 200;
		                      } else if (state.choiceIndex == 1) {
		                        state.waitFrames = 0;
		                        state.resetLevel(true);
		                        state.currentMusic = state.menuMusic;
		                        state.sound.play(state.menuMusic);
		                      }
		                    }
		                  }
		                }
		              } else {
		                // Starting the ability needs a count above 0, key 18, and no ability
		                // already active. It spawns effect 9 at the centre of the player's tile.
		                // For example, column 3 with tileW 16 gives 3 * 16 + 8 = 56.
		                if (state.abilityCount > 0 && 
		                    logic.input.isPressed((byte)18) && 
		                    !state.abilityActive) {
		                  state.abilityActive = true;
		                  int px = 
		                    (state.player.tileColumn * state.tileW + 
		                                     (state.tileW >> 1));
		                  int py = 
		                    (state.player.tileRow * state.tileH + 
		                              (state.tileH >> 1));
		                  state.addEffect(9, 1, px, py, 11, 30);
		                  state.effectTimer = 20;
		                  state.dialogY = -100;
		                  // Thoát khỏi khung hình này, bỏ qua logic.update()
		                  break;
		                }
		                // After the effect starts, effectTimer counts down one step per frame from
		                // 20. When it hits 0, the two-item prompt opens at item 0.
		                if (state.abilityActive && 
		                    !state.choosing && state.effectTimer > 0) {
		                  state.effectTimer--;
		                  if (state.effectTimer == 0) {
		                    state.choosing = true;
		                    state.choiceIndex = 0;
		                  }
		                }
		                state.license.update();
		              }
		            }
		            // Runs after every branch above. The exception is the ability-start frame,
		            // whose break leaves the switch before this line.
		            logic.update();
            }
            else if (game.checkClock()==1)
            {
                // In subState 413 the loop waits for checkClock() to return 1. It then starts the
                // title music, resets the clock, and returns to subState 401.
                game.currentMusic = game.titleMusic;
                game.sound.play(game.titleMusic);
                game.clock.reset();
            	game.subState = 401;

            }
            break;
          case 600:
            // The overlay is optional. When it is null, state 600 does nothing but repaint.
            if (game.overlay != null) game.overlay.update();
            break;
          case 700:
            MenuController m = game.menu;
        		// Assets are loaded only once per MenuController, on the first frame in state 700
        		// while initPending is true. busy is set for the duration of the load. When
        		// loading finishes, menu screen 1 is shown.
        		if (m.initPending) {
        			m.game.busy = true;
        			DataReader reader = new DataReader(m.game);
		            m.game.reset();
			            m.game.loadSettings();
			            m.game.setLevel(0);
			            m.game.loadSavedHero();
			            reader.readTiles();
			            reader.readSprites();
			            reader.readMaps();
			            reader.readSounds();
			            if (reader.game.labels == null) {
			              try {
			                DataInputStream stream = null;
			                // The "/Att" resource holds a label count byte, then for each label a
			                // length byte followed by that many chars. It is read only if labels
			                // were not already loaded, and any failure is ignored, leaving labels
			                // unchanged.
			                InputStream source = LicenseChecker.openResource(reader.getClass(), "/Att");
			                if (source != null) {
			                  stream = new DataInputStream(source);
			                }
			                if (stream != null) {
			                  reader.game.labels = new String[stream.readByte()];
			                  for (int i = 0; i < reader.game.labels.length; i++) {
			                    reader.game.labels[i] = "";
			                    byte length = stream.readByte();
			                    for (int j = 0; j < length; j++) {
			                      reader.game.labels[i] = new StringBuffer()
			                          .append(reader.game.labels[i]).append(stream.readChar()).toString();
			                    }
			                  }
			                  reader.game.applyLabels();
			                  stream.close();
			                }
			              } catch (Exception ignored) {}
			            }
			            reader.readTexts();
			            
			            // A nonzero settings.values[1] is passed to reader.apply after the texts
			            // are read.
			            if (m.game.settings.values[1] != 0) {
			              reader.apply(m.game.settings.values[1]);
			            }
			            reader.readSprites();
			            reader.readLayout();
			            reader.readExtras();
                  
	        		  m.initPending = false;
		            m.game.busy = false;
		            m.input.clearAll();
	            m.game.menuState = 1;

        		}
		            switch (m.game.menuState) {
		              case 1:
		                int choice = 0;
		                // Key 12 starts with sound disabled and musicIndex 1. Key 13 enables
		                // sound, plays the fixed track once and sets musicIndex 0. Either key
		                // starts the level and moves to menu screen 2.
		                if (m.input.isPressed((byte)12)) {
		                  choice = 2;
		                  if (m.game.sound != null)
		                  {
		                    if ((m.game.sound) == null)
		                      m.game.sound = new SoundPlayer(m.game);
		                    (m.game.sound).enabled = false;
		                    (m.game.musicIndex) = 1;
		                  }
		                } else if (m.input.isPressed((byte)13)) {
		                  choice = 1;
		                  if (m.game.sound != null) 
		                  {
		                    if ((m.game.sound) == null)
		                      m.game.sound = new SoundPlayer(m.game);
		                    (m.game.sound).enabled = true;
		                    m.game.currentMusic = "sound1.mid";
		                    (m.game.sound).play(m.game.currentMusic, 1);
		                    (m.game.musicIndex) = 0;
		                  }
		                }
		                if (choice > 0) {
		                  m.game.startLevel();
		                  m.game.menuState = 2;
		                }
		              break;
		              case 2:
		                // Screen 2 counts frames in pageIndex. Once it passes 45, sound stops and
		                // the game advances: a replay goes to state 200 to load a level, and
		                // otherwise to state 100.
		                m.game.pageIndex++;
		                if (m.game.pageIndex > 45) {
		                  m.game.sound.stopAll();
		                  m.game.advance();
		                  if (m.game.replay) {
		                    m.game.state = 200;
		                    m.game.nextLevel();
		                    m.game.finishTransition();
		                  } else {
		                    m.game.finishTransition();
		                    m.game.initialized = false;
		                    m.game.state = 100;
		                  }
		                }
		              break;
		              case 3:
		                int selection = 0;
		                // Screen 3 reverses the keys of screen 1. Key 13 disables sound, while key
		                // 12 or 18 enables it and selects the menu music without playing it here.
		                if (m.input.isPressed((byte)13)) {
		                  selection = 2;
		                  if (m.game.sound != null) 
		                  {
		                    if ((m.game.sound) == null)
		                      m.game.sound = new SoundPlayer(m.game);
		                    (m.game.sound).enabled = false;
		                    (m.game.musicIndex) = 1; 
		                  }
		                } else if (m.input.isPressed((byte)12) || m.input.isPressed((byte)18)) {
		                  selection = 1;
		                  if (m.game.sound != null) 
		                  {
		                    if ((m.game.sound) == null)
		                      m.game.sound = new SoundPlayer(m.game);
		                    (m.game.sound).enabled = true;
		                    m.game.currentMusic = m.game.menuMusic;
		                    (m.game.musicIndex) = 0;
		                  }
		                }
		                if (selection > 0) {
		                  if (m.game.replay) {
		                    m.game.state = 200;
		                    m.game.nextLevel();
		                    m.game.finishTransition();
		                  } else {
		                    m.game.finishTransition();
		                    m.game.initialized = false;
		                    m.game.state = 100;
		                  }
		                }
		              break;
		            }
		            // All input is cleared at the end of every state-700 frame, so presses do not
		            // carry over into the next frame or the next state.
		            input.clearAll();
            break;
          case 900:
            game.quit();
            break;
          case 1000:
            // Waits until the fade reaches 100, then goes to state 100 with menu item 0 selected
            // and the clock disabled.
            if (game.fade == 100) {
              game.state = 100;
              game.selectedMenu = 0;
              game.clock.setEnabled(false);
            }
            break;
        }

        // When the loop leaves state 700, game.menu is set to null.
        if (game.lastState != game.state) {
          switch (game.lastState) {
            case 700:
              game.menu = null;
              break;
          }
        }

        // Input is released, then the canvas is repainted, so each frame draws the state as left
        // by this pass.
        input.releaseAll();
        canvas.repaint();
        canvas.serviceRepaints();

        // The sleep is adjusted only in states 300 and 400 with a positive speedStep, and only on
        // frames that are a multiple of speedStep. delta compares the frame delay with speedStep.
        speedBase = frameDelay;
        
        // Điều chỉnh thời gian ngủ theo tốc độ khung hình
        if ((game.state == 300 || game.state == 400) 
          && game.speedStep > 0 && game.frame % game.speedStep == 0) 
        {
          int delta = speedBase - game.speedStep;
          if (delta > 0) {
            // A positive delta shortens the sleep, with a floor of 1 ms. For a sleep of 100: delta
            // over 8 quarters it to 25, 5–8 halves it to 50, 2–4 cuts a quarter to 75, and 1
            // subtracts 1.
            if ( delta > 8 ) sleepMs = Math.max(1, sleepMs>>2);
            else 
            if ( delta > 4 ) sleepMs = Math.max(1, sleepMs>>1);
            else
            if ( delta > 1 ) sleepMs = Math.max(1, sleepMs - (sleepMs>>2));
            else             sleepMs = Math.max(1, sleepMs - delta);
          } else if (delta < -1) {
            // A negative delta below -1 lengthens the sleep. Below -8 it doubles the larger of
            // delta and sleepMs, so 100 becomes 200. From -8 to -6 it adds half, from -5 to -3 it
            // adds a quarter, and -2 adds 1. A delta of -1 or 0 leaves it alone.
            if ( delta < -8 )                        sleepMs = Math.max(delta, sleepMs)<<1 ;
            else 
            if ( delta < -5 )                        sleepMs = sleepMs + Math.max(1, sleepMs>>1);
            else
            if ( delta < -2 )                        sleepMs = sleepMs + Math.max(1, sleepMs>>2);
            else                                     sleepMs = sleepMs + 1        ;
          }
        }

        if ( true || 
          (game.player != null && 
           game.player.state == 6) ) sleepMs = 50;

        try {
          // An interrupted sleep is printed and the loop continues with the next frame.
          sleep(sleepMs);
        } catch(Exception error) {
          error.printStackTrace();
        }
      }
    } catch(OutOfMemoryError ignored) { }
  }
}
