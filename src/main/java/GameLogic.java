import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class GameLogic {
  GameState gameState = null;
  InputState resources = null;

  public GameLogic(GameThread thread, GameState _gameState, InputState _resources) {
    gameState = _gameState;
    resources = _resources;
  }

  public final int load() {
    int last = 0;
    try {
      // last records the step reached; the catch prints it, so keep the markers in step order when
      // moving calls.
      gameState.loadProgress = 200;
      gameState.assets.load();
      DataReader reader = new DataReader(gameState);
      gameState.loading = true;
      reader.init();

      last = 1;

      if (!gameState.isNewGame) gameState.resetWorld();
      gameState.initWorld();

      last = 111;
      if (gameState.fromSave) {
        // Each saved row copies rowLengths[i] + 1 entries, so savedRows rows must be at least that
        // long.
        gameState.refreshLoading();
        // restore the saved map rows
        for (int i = 0, l = gameState.mapData.rowIds.length; i < l; i++)
          for (int j = 0; j < gameState.mapData.rowLengths[i] + 1; j++)
            gameState.mapData.rows[i][j] = gameState.savedRows[i][j];

        reader.cleanUp();
        reader.loadObjects();

        // Item records are restored only in modes 7 and 3.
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

        // Dropped after use, so the save path needs fresh savedRows and usedFlags before it can
        // run again.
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
        if (reader.gameState.professions == null) {
          new Vector();
          try {
            DataInputStream stream = null;
            InputStream in = ResourceLoader.open(reader.getClass(), "/Profession");
            if (in != null) stream = new DataInputStream(in);
            if (stream != null) {
              // Ids index the array sized by count, so each id must lie in 0..count-1; anything
              // else throws into the catch below and leaves professions partly filled.
              short count = stream.readShort();
              reader.gameState.professions = new Profession[count];
              for (int i = 0; i < count; i++) {
                short id = stream.readShort();
                reader.gameState.professions[id] = new Profession();
                // One short per record is read and ignored.
                stream.readShort();
                // attributes must already be loaded, since its length sets how many stat pairs
                // each record holds.
                int statCount = reader.gameState.attributes.length;
                reader.gameState.professions[id].baseStats = new int[statCount];
                reader.gameState.professions[id].statGrowth = new int[statCount];
                for (int j = 0; j < statCount; j++) {
                  // the first two values are stored as ints
                  if (j != 0 && j != 1)
                    reader.gameState.professions[id].baseStats[j] = stream.readShort();
                  else
                    reader.gameState.professions[id].baseStats[j] = stream.readInt();
                  reader.gameState.professions[id].statGrowth[j] = stream.readShort();
                }
              }
            }
            if (stream != null) stream.close();
          } catch (Exception e) {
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
          gameState.player.setup(gameState.player.classId, gameState.player.level, 20);
          gameState.player.yOffset = -40;
          gameState.player.speed += 4;
          gameState.player.direction = 6;

          gameState.startTile = 47;
        } else {
          // restore hero
          gameState.player.effects.removeAllElements();
          // Clears any path left from before the reload.
          gameState.player.path = new int[0][2];

          gameState.player.setup(gameState.player.savedClassId, gameState.player.savedLevel, 30);
        }
        // clean up
        System.gc();

        reader.createHeroPlugins();

        if (gameState.isNewGame) {
          gameState.offsetX = 0;
          gameState.offsetY = 0;
          gameState.originX = gameState.spawnX;
          gameState.originY = gameState.spawnY;
          // Needs units to be non-null with at least one element on a new game.
          gameState.units[0].yOffset += 100;
        }

        last = 12;
        // clean up
        System.gc();

        last = 13;
        reader.cleanUp();

        if (gameState.questFlags[49] == 0)
          gameState.setAnimation(gameState.player.animations[GameState.directionIndex(gameState.player.direction)], gameState.player);
        else
          gameState.camera.follow(-1, -1, -1, -1, 2, gameState.player.id, true);

        // units
        if (gameState.units != null)
          for (int i = 0; i < gameState.units.length; i++)
            gameState.setAnimation(gameState.units[i].animations[gameState.units[i].action.id], gameState.units[i]);

        reader.loadObjects();
        reader.loadItemRecords();
        reader.loadBosses();
        last = 15;

        // These lists are emptied only after loadObjects, loadItemRecords and loadBosses have run.
        reader.tempObjects.removeAllElements();
        reader.tempRecords.removeAllElements();

        gameState.soundPlayer.playing = false;
        gameState.startLevel();

        gameState.state = 401;
      }

      if (gameState.messages != null) gameState.messages.removeAllElements();

      gameState.updateView(true, 0, 0);

      // Reached only when no step threw; after an exception loading stays true.
      gameState.loading = false;
      last = 16;

      // stop sound
      if (gameState.pendingSave) {
        gameState.soundPlayer.stop();
      }

    } catch (Exception e) {
      System.out.println("error at gameLogicDetail.load()" + e + " " + last);
      e.printStackTrace();
    }

    // Returns 1 whether or not loading succeeded.
    return 1;
  }

  public final boolean isFree(int x, int y, int w, int h) {
    // Only the bottom-right point (x + w, y + h) is tested; with tileWidth 16, x 30 and w 10 give
    // column 40 / 16 = 2.
    int depY1 = (y + h) / gameState.tileHeight;
    int depX1 = (x + w) / gameState.tileWidth;

    // Clamping makes points off the map read the nearest edge cell.
    depY1 = Math.min(gameState.mapWidth - 1, Math.max(0, depY1));
    depX1 = Math.min(gameState.mapHeight - 1, Math.max(0, depX1));

    int depth = gameState.collision[depY1 * gameState.mapHeight + depX1];

    // Only a collision value of 1 blocks; every other value counts as free.
    if (depth == 1)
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
      // Stages 0, 4, 8 and 12 use a single edge; the stages between them pick either that edge or
      // the next one. Stages outside 0..15 fall back to edge 0.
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
      // period must not be zero, or the modulo throws.
      if (gameState.tick % pos.period == 0) {
        pos.x += pos.dx;
        pos.y += pos.dy;
      }
    }

    // erase out-of-bound object
    for (int i = 0; i < gameState.projectiles.size(); i++) {
      Decoration pos = (Decoration) gameState.projectiles.elementAt(i);
      // Only objects past the right or bottom margin are removed.
      if (pos.x >= gameState.viewWidth + gameState.canvas.getWidth() ||
        pos.y >= gameState.viewHeight + gameState.canvas.getHeight()) {
        gameState.projectiles.removeElementAt(i);
        // Stepping back keeps the element shifted into slot i from being skipped.
        i--;
      }
    }
  }
}
