/*
 * Loads a level into the shared GameState and then drives each play frame. load() takes one of two
 * paths: a restore from a save, or a full build from resource data through a DataReader, ending in
 * subState 401. update() runs only its hero, unit and input work while subState is 401 and no
 * cutscene, menu or choice is open, and it hands off to fall() or to the closing scroll (415).
 * isFree() answers single-point collision queries against the same state's collision grid, and
 * updateProjectiles() spawns, moves and drops the wave decorations each frame.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class GameLogic {
  /**
   * Shared with the caller: every method here reads and writes level, hero and view data through
   * this one object.
   */
  GameState gameState = null;
  InputState input = null;

  public GameLogic(GameThread thread, GameState _gameState, InputState _input) {
    gameState = _gameState;
    input = _input;
  }

  public final int load() {
    // Progress marker printed with any exception, so a failed load shows the last step it passed.
    int last = 0;
    try {
      gameState.loadProgress = 200;
      gameState.assets.load();
      DataReader reader = new DataReader(gameState);
      gameState.loading = true;
      // The reader is initialised before either path, since both call its loaders.
      reader.init();

      last = 1;

      if (!gameState.isNewGame) gameState.resetWorld();
      gameState.initWorld();

      last = 111;
      if (gameState.fromSave) {
        // Each row copies rowLengths[i] + 1 entries, so a row with length 5 restores 6 values from
        // savedRows.
        gameState.refreshLoading();
        // restore the saved map rows
        for (int i = 0, l = gameState.mapData.rowIds.length; i < l; i++)
          for (int j = 0; j < gameState.mapData.rowLengths[i] + 1; j++)
            gameState.mapData.rows[i][j] = gameState.savedRows[i][j];

        reader.cleanUp();
        reader.loadObjects();

        // Item ids are loaded only for modes 7 and 3, and only at slots whose usedFlags entry is
        // set.
        if (gameState.mode == 7 || gameState.mode == 3) {
          // item records
          for (int i = 0, t = gameState.usedFlags.length; i < t; i++)
            if (gameState.usedFlags[i]) {
              short itemId = gameState.itemIds.values[i];
              reader.loadItem(itemId);
            }
          reader.loadItemRecords();
        }

        gameState.refreshLoading();
        reader.loadBosses();

        // The save buffers are dropped once copied, so this path needs fresh savedRows and
        // usedFlags before it can run again.
        gameState.savedRows = null;
        gameState.usedFlags = null;

        gameState.restoreLevel();
      } else {
        gameState.setLoading(100, 25);
        gameState.refreshLoading();

        gameState.mapView = new MapView(gameState);

        reader.loadMap();

        System.gc();

        // professions: id, then one value and one growth per attribute
        if (reader.game.professions == null) {
          new Vector();
          try {
            DataInputStream stream = null;
            InputStream in = LicenseChecker.openResource(reader.getClass(), "/Profession");
            if (in != null) stream = new DataInputStream(in);
            if (stream != null) {
              short count = stream.readShort();
              reader.game.professions = new Profession[count];
              for (int i = 0; i < count; i++) {
                short id = stream.readShort();
                reader.game.professions[id] = new Profession();
                // A short after the id is read and not kept, which keeps the stream aligned with
                // the stat values that follow.
                stream.readShort();
                int statCount = reader.game.labels.length;
                reader.game.professions[id].baseStats = new int[statCount];
                reader.game.professions[id].statGrowth = new int[statCount];
                // One stat pair per label: with three labels a record reads id, a short, then
                // int+short, int+short, short+short.
                for (int j = 0; j < statCount; j++) {
                  // the first two values are stored as ints
                  if (j != 0 && j != 1)
                    reader.game.professions[id].baseStats[j] = stream.readShort();
                  else
                    reader.game.professions[id].baseStats[j] = stream.readInt();
                  reader.game.professions[id].statGrowth[j] = stream.readShort();
                }
              }
            }
            if (stream != null) stream.close();
          } catch (Exception e) {
            // A bad or missing resource only prints here; loading carries on with whatever
            // professions were filled.
            System.out.println("error at \u0111\u1ecdc ngh\u1ec1 nghi\u1ec7p readJProfession " + e.toString());
          }
        }

        reader.cleanUp();
        gameState.refreshLoading();
        reader.loadTileSet();
        reader.loadSprites();
        reader.loadNpcTypes();
        reader.loadEnemyTypes();
        reader.loadGroups();
        last = 2;

        gameState.refreshLoading();
        last = 5;

        reader.loadStatusEffects();
        last = 9;
        // clean up
        System.gc();
        last = 10;

        reader.loadScripts(-1);
        reader.loadDialogs();
        reader.loadTriggers();

        last = 11;

        if (gameState.isNewGame) {
          // create hero
          gameState.player.classId = 7;
          gameState.player.level = 1;
          // A new hero starts as class 7, level 1; a restored hero is rebuilt from its saved class
          // and level instead.
          gameState.player.setup(gameState.player.classId, gameState.player.level, 20);
          gameState.player.yOffset = -40;
          gameState.player.speed += 4;
          gameState.player.direction = 6;

          gameState.startTile = 47;
        } else {
          // restore hero
          gameState.player.effects.removeAllElements();
          gameState.player.pathPoints = new int[0][2];

          gameState.player.setup(gameState.player.savedClassId, gameState.player.savedLevel, 30);
        }
        // clean up
        System.gc();

        reader.loadHero();

        // A new game starts the view at the spawn point with zero offsets.
        if (gameState.isNewGame) {
          gameState.offsetX = 0;
          gameState.offsetY = 0;
          gameState.originX = gameState.spawnX;
          gameState.originY = gameState.spawnY;
          gameState.units[0].yOffset += 100;
        } else {
          // Without the intro its actor leaves at once, as the intro's end takes it off.
          gameState.units[0].active = false;
        }

        last = 12;
        // clean up
        System.gc();

        last = 13;
        reader.cleanUp();

        // While flag 49 is 0 the hero plays the animation for its facing; otherwise the map view
        // follows the hero's id.
        if (gameState.progressFlags[49] == 0)
          gameState.playAnim(gameState.player.animations[GameState.directionIndex(gameState.player.direction)], gameState.player);
        else
          gameState.mapView.follow(-1, -1, -1, -1, 2, gameState.player.id, true);

        // units
        if (gameState.units != null)
          for (int i = 0; i < gameState.units.length; i++)
            gameState.playAnim(gameState.units[i].animations[gameState.units[i].action.id], gameState.units[i]);

        reader.loadObjects();
        reader.loadItemRecords();
        reader.loadBosses();
        last = 15;

        // Temporary lists are cleared only after objects, item records and bosses have been built
        // from them.
        reader.tempObjects.removeAllElements();
        reader.tempRecords.removeAllElements();

        gameState.sound.playing = false;
        gameState.startLevel();

        // 401 is the play state that update() needs before it handles input and units.
        gameState.subState = 401;
      }

      // Both paths end here: messages cleared, the view redrawn in full, and the loading flag
      // released.
      if (gameState.messages != null) gameState.messages.removeAllElements();

      gameState.updateView(true, 0, 0);

      gameState.loading = false;
      last = 16;

      // stop sound
      if (gameState.pendingSave) {
        gameState.sound.stopAll();
      }

    } catch (Exception e) {
      System.out.println("error at gameLogicDetail.load()" + e + " " + last);
      e.printStackTrace();
      return 0;
    }

    // Returns 1 once loading succeeded, 0 after a step threw.
    return 1;
  }

  /** Arrow keys up, down, left and right as the hero's walking events. */
  private static final int[] ARROW_EVENTS = { 15, 21, 17, 19 };

  /**
   * One play update: the hero, walking by the arrows, the units, the waves and the view. A
   * fallen hero pauses (413) or, with no life left, opens the in-game menu; a stage with no
   * live enemy scrolls its closing rows (415).
   */
  public final void update() {
    GameState g = gameState;
    // The tick advances first, so the every-10 and every-30 checks later in this frame see the new
    // value.
    g.tick++;
    g.player.update();
    if (g.subState == 401 && !g.inCutscene && !g.menuOpen && !g.choosing) {
      for (int k = 14; k <= 17; k++)
        if (input.isActive((byte) k)) g.triggerEvent(ARROW_EVENTS[k - 14]);
      boolean enemyAlive = false;
      for (int i = 0; i < g.units.length; i++) {
        Unit unit = g.units[i];
        unit.tick();
        // Units without a sprite or no longer alive are still ticked, but they neither move their
        // sprite nor count as live enemies.
        if (unit.spriteIndex < 0 || !unit.alive) continue;
        enemyAlive = true;
        // A leaping mover moves its sprite without moveSprite: its cell and drawing follow here.
        MapObject sprite = g.mapObjects[unit.spriteIndex];
        g.license.moveSprite(unit.spriteIndex, sprite.x, sprite.y);
        unit.posX = (short) sprite.x;
        unit.posY = (short) sprite.y;
        unit.refresh();
        // An enemy beside the hero hurts it once every 10 ticks.
        if (g.tick % 10 == 0 && Math.abs(unit.posX - g.player.posX) <= g.tileW + (g.tileW >> 1)
            && Math.abs(unit.posY - g.player.posY) < g.tileH)
          g.player.hp[1] = Math.max(0, g.player.hp[1] - Math.max(1, unit.attack - g.player.defense));
      }
      // The combo resets once more than 40 ticks pass after the last hit.
      if (g.comboCount > 0 && g.tick - g.lastHitTick > 40) g.comboCount = 0;
      if (g.player.hp[1] == 0) fall();
      else if (!enemyAlive && g.progressFlags[44] == 0) {
        g.subState = 415;
        g.scrollY = g.screenHeight;
        g.scrollSpeed = 1;
        g.rowCount = g.credits.length;
        g.exitRequested = false;
      }
    }
    // Projectiles, timers and the view update every frame, even outside play state.
    updateProjectiles();
    g.tickTimers();
    g.updateView(false, 0, 0);
  }

  private void fall() {
    GameState g = gameState;
    // With one life left the count drops to 0 and the menu opens; otherwise the hero is refilled
    // from hp[0] and set back at the start under state 413.
    g.lives--;
    if (g.lives > 0) {
      g.player.hp[1] = g.player.hp[0];
      g.placeAtStart();
      g.sound.stopAll();
      g.clock.reset();
      g.clock.setEnabled(true);
      g.subState = 413;
    } else {
      g.menuOpen = true;
      g.waitFrames = 0;
      g.choiceIndex = 0;
      // The first menu entry uses dialog 4 only when a save exists.
      g.menuLabels[0] = g.hasSave() ? g.dialogs[4] : "Ch\u01b0a l\u01b0u";
      g.menuLabels[1] = g.dialogs[5];
    }
  }

  public final boolean isFree(int x, int y, int dx, int dy) {
    // Only the point (x + dx, y + dy) is tested; with tileW 16, x 30 and dx 10 give
    // column 40 / 16 = 2.
    int row = (y + dy) / gameState.tileH;
    int column = (x + dx) / gameState.tileW;

    // Points off the map are clamped to the nearest edge cell: y -20 with tileH 16 gives row -1,
    // tested as row 0.
    row = Math.min(gameState.mapHeight - 1, Math.max(0, row));
    column = Math.min(gameState.mapWidth - 1, Math.max(0, column));

    int cell = gameState.collision[row * gameState.mapWidth + column];

    // Only a cell value of 1 blocks; every other value counts as free.
    if (cell == 1)
      return false;
    else
      return true;
  }

  public final void updateProjectiles() {
    if (!gameState.spawnEnabled) return;

    // create projectile(s)
    if (gameState.tick % 30 == 0 && gameState.projectiles.size() < 16 &&
      gameState.roll(600)) {
      int spawnPoint = 0;
      int x = 0;
      int y = 0;
      // Stages 0, 4, 8 and 12 fix one edge; the stages between pick, by roll(500), either that
      // edge or the next one. Stages outside 0 to 15 keep edge 0.
      switch (gameState.waveStage) {
        case 0:
          spawnPoint = 0;
          break;
        case 1:
        case 2:
        case 3:
          spawnPoint = gameState.roll(500) ? 0 : 1;
          break;
        case 4:
          spawnPoint = 1;
          break;
        case 5:
        case 6:
        case 7:
          spawnPoint = gameState.roll(500) ? 1 : 2;
          break;
        case 8:
          spawnPoint = 2;
          break;
        case 9:
        case 10:
        case 11:
          spawnPoint = gameState.roll(500) ? 2 : 3;
          break;
        case 12:
          spawnPoint = 3;
          break;
        case 13:
        case 14:
        case 15:
          spawnPoint = gameState.roll(500) ? 3 : 0;
          break;
      }

      // Edge 0 starts a canvas height above the view, 1 at its right side, 2 at its bottom, and 3
      // a canvas width to its left, each at a random spot along that edge.
      switch (spawnPoint) {
        case 0:
          x = gameState.randomRange(0, gameState.viewWidth);
          y = -gameState.canvas.getHeight();
          break;
        case 1:
          x = gameState.viewWidth;
          y = gameState.randomRange(0, gameState.viewHeight);
          break;
        case 2:
          x = gameState.randomRange(0, gameState.viewWidth);
          y = gameState.viewHeight;
          break;
        case 3:
          x = -gameState.canvas.getWidth();
          y = gameState.randomRange(0, gameState.viewHeight);
          break;
      }

      gameState.projectiles.addElement(
        new Decoration(2, gameState.waveStage, gameState.spriteSet,
        x, y, gameState.roll(700)));
    }

    // update projectile position
    for (int i = 0; i < gameState.projectiles.size(); i++) {
      Decoration pos = (Decoration) gameState.projectiles.elementAt(i);
      // A decoration moves only on ticks divisible by its period, so period 3 steps once every
      // third tick.
      if (gameState.tick % pos.period == 0) {
        pos.x += pos.dx;
        pos.y += pos.dy;
      }
    }

    // erase out-of-bound object
    for (int i = 0; i < gameState.projectiles.size(); i++) {
      Decoration pos = (Decoration) gameState.projectiles.elementAt(i);
      // Removal tests only the right and bottom limits: x must reach viewWidth plus the canvas
      // width, or y viewHeight plus the canvas height.
      if (pos.x >= gameState.viewWidth + gameState.canvas.getWidth() ||
        pos.y >= gameState.viewHeight + gameState.canvas.getHeight()) {
        gameState.projectiles.removeElementAt(i);
        // Stepping back rechecks the element that shifted into slot i after the removal.
        i--;
      }
    }
  }
}
