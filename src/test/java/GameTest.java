import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the game headless in MicroEmulator behind the licence check (TryLauncher) and plays it
 * through its keys, one part of the game after another on the same run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	static GameState game;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory",
				"--appclassloader", "system", "TryLauncher" });
		for (int i = 0; i < 400 && (TryLauncher.last == null || TryLauncher.last.game == null
				|| TryLauncher.last.game.menuState != 1); i++) {
			Thread.sleep(50);
		}
		game = TryLauncher.last.game;
	}

	/** Presses key index i for one frame, then waits about n frames. */
	static void press(int i, int frames) throws Exception {
		nextFrame();
		game.held[i] = true;
		game.latched[i] = true;
		game.anyKeyPressed = true;
		nextFrame();
		game.latched[i] = false;
		Thread.sleep(frames * 55);
	}

	/** Waits for the loop's next frame to be dispatched and painted. */
	static void nextFrame() throws Exception {
		int frame = game.frame;
		for (int i = 0; i < 100 && game.frame == frame; i++) {
			Thread.sleep(5);
		}
		Thread.sleep(25);
	}

	/** Holds key index i for about n frames. */
	static void hold(int i, int frames) throws Exception {
		for (int f = 0; f < frames; f++) {
			game.held[i] = true;
			game.latched[i] = true;
			game.anyKeyPressed = true;
			Thread.sleep(50);
		}
		game.latched[i] = false;
	}

	/** Leaves the level for the menu and starts stage tab from the stage screen. */
	static void leaveAndStartStage(int tab) throws Exception {
		game.resetLevel(false);
		assertTrue(waitFor(() -> game.state == 100));
		game.screenState = 0;
		game.selectedTab = tab;
		press(18, 2);
		assertTrue(waitFor(() -> game.state == 300));
	}

	/** Waits up to 10 s for the condition. */
	static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void a01ConfigThenLicenceRefusalThenSoundQuestion() throws Exception {
		assertEquals(16, game.tileW);
		assertEquals(3, game.playerLives);
		assertEquals(16, game.rowHeight);
		assertEquals("menu.mid", game.menuMusic);
		assertEquals(700, game.state);
		assertNotNull(game.labels);
		assertEquals(7, game.labels.length);
		press(13, 2);
		assertTrue(game.sound.enabled);
		assertEquals("sound1.mid", game.currentMusic);
		assertEquals(1, game.musicLoops);
		assertTrue(waitFor(() -> game.state == 100));
		assertEquals(-1, game.screenState);
		assertEquals("menu.mid", game.currentMusic);
	}

	@Test
	public void a01bMusicIsNotRestartedAndReloadsAfterStopAll() throws Exception {
		java.lang.reflect.Field field = SoundPlayer.class.getDeclaredField("players");
		field.setAccessible(true);
		assertTrue(waitFor(() -> ((Object[]) field.get(game.sound))[0] != null));
		Object playing = ((Object[]) field.get(game.sound))[0];
		nextFrame();
		nextFrame();
		assertTrue(playing == ((Object[]) field.get(game.sound))[0]);
		game.sound.stopAll();
		assertTrue(null == ((Object[]) field.get(game.sound))[0]);
		assertTrue(waitFor(() -> ((Object[]) field.get(game.sound))[0] != null));
		Object reloaded = ((Object[]) field.get(game.sound))[0];
		assertFalse(playing == reloaded);
		assertEquals(javax.microedition.media.Player.STARTED, ((javax.microedition.media.Player) reloaded).getState());
		// A wav after a mid track (another player of its own): the track it takes the one slot from is closed.
		SoundPlayer sounds = new SoundPlayer(new GameState(null));
		sounds.play("menu.mid");
		Object track = ((Object[]) field.get(sounds))[0];
		sounds.play("hit.wav", 1);
		assertEquals(javax.microedition.media.Player.CLOSED, ((javax.microedition.media.Player) track).getState());
	}

	@Test
	public void a02RingMovesAndOpensScreens() throws Exception {
		press(16, 2);
		assertEquals(4, game.selectedMenu);
		press(17, 2);
		press(17, 2);
		assertEquals(1, game.selectedMenu);
		press(18, 2);
		assertEquals(1, game.screenState);
		press(13, 2);
		assertEquals(-1, game.screenState);
	}

	@Test
	public void a03LoadWithNothingSaved() throws Exception {
		game.selectedMenu = 2;
		press(18, 2);
		assertEquals(2, game.screenState);
		press(18, 2);
		assertEquals(2, game.dialogResult);
		press(13, 2);
		assertEquals(0, game.dialogResult);
		press(13, 2);
	}

	@Test
	public void a03bLoadingAMissingSaveFails() throws Exception {
		GameState other = new GameState(null);
		other.isNewGame = false;
		other.fromSave = true;
		try {
			new DataReader(other).init();
			fail();
		} catch (Exception e) {
			assertEquals("no save", e.getMessage());
		}
		// the level load prints the failure, answers 0 and stays loading
		other.logic = new GameLogic(null, other, null);
		assertEquals(0, other.logic.load());
		assertTrue(other.loading);
	}

	/** Paints screen into an image while the loop is held; answers the colour at (x, y). */
	static int paintedColour(int screen, int x, int y) throws Exception {
		game.canvas.hideNotify();
		Thread.sleep(200);
		Image image = Image.createImage(240, 320);
		Graphics saved = game.graphics;
		game.graphics = image.getGraphics();
		game.screenState = screen;
		new ScreenPainter(game).paintState();
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		game.graphics = saved;
		game.screenState = -1;
		game.canvas.showNotify();
		game.held[13] = true;
		Thread.sleep(300);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void a04bCharacterScreenShowsTheHerosHp() throws Exception {
		game.player.hp = new int[] { 120, 60 };
		int x = 94 + 6 + game.stringWidth("Hp") + 10;
		assertEquals(16711680, paintedColour(1, x + 41, 60));
		assertEquals(8716288, paintedColour(1, x + 43, 60));
	}

	@Test
	public void a04cMissionsShowTheStagesOpened() throws Exception {
		// level 1 opens two of eight stages: 45 of 180 px
		int y = 74 + game.missions.length * (game.fontHeight + 2) + 4 + 2;
		assertEquals(16711680, paintedColour(4, 67 + 44, y));
		assertEquals(8716288, paintedColour(4, 67 + 46, y));
	}

	@Test
	public void a04SettingsSoundAndHowToPlay() throws Exception {
		game.selectedMenu = 3;
		press(18, 2);
		assertEquals(3, game.screenState);
		press(18, 2);
		assertEquals(1, game.dialogResult);
		press(17, 2);
		press(18, 2);
		assertFalse(game.sound.enabled);
		press(15, 2);
		press(18, 3);
		assertEquals(600, game.state);
		press(15, 2);
		assertEquals(game.overlay.view.pageSize, game.overlay.view.firstIndex);
		press(14, 2);
		assertEquals(0, game.overlay.view.firstIndex);
		press(13, 2);
		assertEquals(100, game.state);
		assertEquals(0, game.dialogResult);
		game.selectedButton = 0;
		press(18, 2);
		press(16, 2);
		press(18, 2);
		assertTrue(game.sound.enabled);
		press(13, 2);
	}

	@Test
	public void a05LockedStageStaysAndOpenStageStartsANewGame() throws Exception {
		game.selectedMenu = 0;
		press(18, 2);
		assertEquals(0, game.screenState);
		press(17, 2);
		assertEquals(1, game.selectedTab);
		press(18, 2);
		assertEquals(100, game.state);
		press(16, 2);
		press(18, 2);
		assertTrue(waitFor(() -> game.state == 300));
		assertEquals(401, game.subState);
		assertEquals(20, game.mapWidth);
		assertEquals(3, game.units.length);
		assertEquals(7, game.player.classId);
		assertEquals(1, game.player.level);
		assertEquals(80 + 35 + 20, game.player.hp[0]);
		assertEquals(game.mapData.rows[0], game.progressFlags);
		assertEquals("title.mid", game.currentMusic);
	}

	@Test
	public void a06IntroRunsToThePromptAndAKeyEndsIt() throws Exception {
		assertTrue(waitFor(() -> game.inCutscene));
		assertTrue(waitFor(() -> game.scene == 9));
		press(1, 3);
		assertFalse(game.inCutscene);
		assertEquals(3, game.mode);
	}

	@Test
	public void a07HeroWalksAndStopsAtTheWall() throws Exception {
		hold(15, 60);
		Thread.sleep(100);
		// the wall is row 12 under the hero's column
		assertEquals(11, game.player.tileRow);
		hold(14, 8);
		assertTrue(game.player.tileRow < 11);
	}

	@Test
	public void a07bHeldDigitKeyFiresOnlyAfterFourUpdates() throws Exception {
		int x = game.player.posX;
		hold(6, 3);
		nextFrame();
		assertEquals(x, game.player.posX);
		hold(6, 10);
		assertTrue(game.player.posX > x);
	}

	@Test
	public void a07cMoverTurnsWalksAndAttacks() throws Exception {
		SpriteMover mover = game.movers[0];
		MapObject sprite = game.mapObjects[mover.spriteIndex];
		int x = sprite.x;
		game.player.posX = (short) (x - 44);
		game.player.posY = (short) sprite.y;
		assertTrue(waitFor(() -> mover.dir == 4 && mover.dx < 0));
		assertTrue(waitFor(() -> mover.dx == 0 && sprite.anim.clip == 6));
		assertTrue(sprite.x < x);
		game.player.posX = (short) (sprite.x + 20);
		assertTrue(waitFor(() -> mover.dir == 6));
		game.player.hp[1] = game.player.hp[0];
	}

	@Test
	public void a07cbMoverStopsWhereItsProbesMeetAWall() throws Exception {
		SpriteMover mover = game.movers[0];
		MapObject sprite = game.mapObjects[mover.spriteIndex];
		game.license.moveSprite(mover.spriteIndex, 30, sprite.y);
		game.player.posX = -17;
		game.player.posY = (short) sprite.y;
		// the left probe, 11 px ahead, meets the wall column 0 below x 16
		assertTrue(waitFor(() -> sprite.x == 27 && mover.dx < 0));
		Thread.sleep(300);
		assertEquals(27, sprite.x);
		game.player.posX = 120;
		game.player.hp[1] = game.player.hp[0];
	}

	@Test
	public void a07ccLeaperLeapsAndGoesHomeOutOfView() throws Exception {
		SpriteMover mover = game.movers[1];
		MapObject sprite = game.mapObjects[mover.spriteIndex];
		game.player.posX = (short) (sprite.x + 20);
		game.player.posY = (short) sprite.y;
		assertTrue(waitFor(() -> mover.state == 1 && mover.phase == 2 && mover.dir == 4 && mover.dx == -5));
		game.player.posX = 120;
		game.player.posY = 40;
		assertTrue(waitFor(() -> mover.state == 0 && Math.abs(sprite.x - mover.homeX) < 10 && Math.abs(sprite.y - mover.homeY) < 10));
		game.player.hp[1] = game.player.hp[0];
	}

	@Test
	public void a07dMapObjectsLoopHoldAndStop() throws Exception {
		MapObject looping = game.mapObjects[94];
		MapObject holding = game.mapObjects[95];
		MapObject oneShot = game.mapObjects[96];
		assertTrue(waitFor(() -> !oneShot.visible && !oneShot.animating));
		assertTrue(waitFor(() -> holding.anim.loop == 2 && holding.anim.frame == 1));
		assertTrue(looping.animating);
		assertEquals(0, looping.anim.loop);
	}

	@Test
	public void a08AttackHitsTheUnitInReach() throws Exception {
		Unit enemy = game.units[1];
		game.player.posX = (short) (game.mapObjects[enemy.spriteIndex].x - 16);
		game.player.posY = (short) game.mapObjects[enemy.spriteIndex].y;
		game.player.direction = 6;
		int hp = enemy.hp[1];
		game.player.state = 0;
		game.triggerEvent(18);
		assertTrue(enemy.hp[1] < hp);
		assertEquals(1, game.comboCount);
		assertEquals(1, game.floatingTexts.size());
		// beside the focused boss the hit unit's gauge takes slot 2, drops in and rests at y 7
		assertEquals(2, game.focusedUnitIndex);
		assertEquals(1, game.gaugeUnitIndices[2]);
		assertTrue(waitFor(() -> game.gaugeY[2] == 7 && game.gaugeBounce[2] == 0));
	}

	@Test
	public void a08bChargeDrainsTheGaugeIntoTheSpecialMove() throws Exception {
		game.player.level = 5;

		assertTrue(waitFor(() -> game.player.state == 0));
		hold(0, 6);
		assertEquals(4, game.player.state);
		hold(5, 25);
		assertTrue(game.player.gauge[1] < game.player.gauge[0]);
		assertTrue(waitFor(() -> game.player.state == 6));
		assertTrue(waitFor(() -> game.player.attackTimer == 3));
		assertTrue(waitFor(() -> game.player.state == 0));
		game.player.level = 1;
	}

	@Test
	public void a09AbilityOpensTheChoice() throws Exception {
		press(18, 30);
		assertTrue(game.abilityActive);
		assertTrue(waitFor(() -> game.choosing));
		press(18, 2);
		assertEquals(2, game.choiceResult);
		assertTrue(game.usedFlags[0]);
		press(18, 2);
		assertFalse(game.choosing);
	}

	@Test
	public void a10FallPausesThenTheClockResumes() throws Exception {
		game.player.hp[1] = 0;
		assertTrue(waitFor(() -> game.subState == 413));
		assertEquals(2, game.lives);
		assertTrue(waitFor(() -> game.subState == 401));
		assertEquals("title.mid", game.currentMusic);
	}

	@Test
	public void a11LastLifeOpensTheMenuWhichReturnsToSave() throws Exception {
		game.lives = 1;
		game.player.hp[1] = 0;
		assertTrue(waitFor(() -> game.menuOpen));
		assertEquals("Chưa lưu", game.menuLabels[0]);
		Thread.sleep(300);
		press(13, 2);
		assertTrue(waitFor(() -> game.state == 100));
		assertEquals(6, game.screenState);
		assertEquals(0, game.selectedMenu);
		press(18, 2);
		assertEquals(2, game.dialogResult);
		assertTrue(game.hasSave());
		press(18, 2);
		assertEquals(-1, game.screenState);
	}

	@Test
	public void a12LoadBringsBackTheSave() throws Exception {
		game.player.level = 9;
		game.player.classId = 0;
		game.selectedMenu = 2;
		press(18, 2);
		press(18, 2);
		assertEquals(1, game.dialogResult);
		press(18, 2);
		assertTrue(waitFor(() -> game.state == 300));
		assertEquals(7, game.player.classId);
		assertEquals(1, game.player.level);
		assertTrue(game.usedFlags[0]);
		assertEquals(10 + 7 + 5, game.player.attack);
		assertEquals(3, game.mode);
	}

	@Test
	public void a12bInGameMenuLoadsTheSave() throws Exception {
		game.lives = 1;
		game.player.hp[1] = 0;
		assertTrue(waitFor(() -> game.menuOpen));
		assertEquals(game.dialogs[4], game.menuLabels[0]);
		Thread.sleep(300);
		press(18, 2);
		assertTrue(waitFor(() -> game.state == 300 && !game.menuOpen));
		assertTrue(game.usedFlags[0]);
		assertEquals(3, game.lives);
		// a loaded game goes on without its intro actor and paints past 256 updates
		assertFalse(game.units[0].active);
		game.player.defense = 1000;
		int tick = game.tick;
		Thread.sleep(5000);
		assertTrue(waitFor(() -> game.tick > tick + 260));
		game.canvas.hideNotify();
		Thread.sleep(200);
		for (Unit unit : game.units) {
			assertTrue(unit.frame >= 0 && unit.frame < game.animations.frames[unit.currentAnim].length);
		}
		game.canvas.paint(Image.createImage(240, 320).getGraphics());
		game.canvas.showNotify();
		game.held[13] = true;
		Thread.sleep(300);
	}

	@Test
	public void a13AttacksClearTheStageAndRaiseTheLevelWhichOpensAStage() throws Exception {
		for (int i = 1; i < game.units.length; i++) {
			MapObject sprite = game.mapObjects[game.units[i].spriteIndex];
			for (int n = 0; n < 100 && game.units[i].alive; n++) {
				assertTrue(waitFor(() -> game.player.state == 0));
				game.player.posX = (short) (sprite.x - 16);
				game.player.posY = (short) sprite.y;
				game.player.direction = 6;
				game.triggerEvent(18);
			}
		}
		// rewards 400 for the enemy, 600 for the boss and 1000 for the stage: level 1 to 6
		assertEquals(6, game.player.level);
		assertEquals(500, game.player.exp[1]);
		assertEquals(10 + 7 + 2 * 5 + 5, game.player.attack);
		assertTrue(waitFor(() -> game.subState == 415));
		hold(15, 40);
		assertTrue(game.scrollSpeed > 1);
		assertTrue(waitFor(() -> game.subState == 401));
		assertEquals(1, game.progressFlags[44]);
		leaveAndStartStage(4);
	}

	@Test
	public void a14HidingHoldsTheLoopAndRskResumes() throws Exception {
		game.canvas.hideNotify();
		Thread.sleep(200);
		int frame = game.frame;
		Thread.sleep(300);
		assertEquals(frame, game.frame);
		game.canvas.showNotify();
		Thread.sleep(200);
		assertEquals(frame, game.frame);
		game.held[13] = true;
		Thread.sleep(300);
		assertTrue(game.frame > frame);
	}

	@Test
	public void a15WaveStageSpawnsProjectiles() throws Exception {
		leaveAndStartStage(6);
		assertTrue(game.spawnEnabled);
		assertTrue(waitFor(() -> game.projectiles.size() > 0));
	}

	@Test
	public void a16QuitEndsTheMidlet() throws Exception {
		game.resetLevel(false);
		assertTrue(waitFor(() -> game.state == 100 && game.screenState == -1));
		press(13, 4);
		assertFalse(TryLauncher.last.thread.running);
	}
}
