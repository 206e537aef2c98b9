/*
 * Plays one sound file at a time through MMAPI Players held in parallel paths and players arrays.
 * play filters the file by extension and records it in the game as current music. It returns early
 * if that file is already started; otherwise it stops players with the same extension, finds or
 * appends the file's slot, loads it if needed, and starts it with the loop count. load opens the
 * resource, picks a MIME type from the extension, realizes and prefetches the player, then sets
 * its volume by game level. stopAll releases every player and sets current to -1.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	GameState game = null;
	boolean enabled = true;
	boolean playing;
	private int playerCount = 0;
	private int capacity = 1;
	private Player players[];
	private String paths[];
	private int volume = 60;
	private int current = 0;

	public SoundPlayer(GameState game) {
		this.game = game;
	}

	private void load(int slot) {
		try {
			InputStream stream = LicenseChecker.openResource(getClass(), "/" + paths[slot]);
			if (stream == null) {
				stream = LicenseChecker.openResource(getClass(), "/" + paths[slot]);
			}
			// Type comes from the last three characters: "mid" and "idi" (from .midi) become
			// audio/midi, "wav" becomes audio/x-wav, and any other suffix is used as it stands.
			String type = paths[slot].substring(paths[slot].length() - 3)
					.toLowerCase();
			if (type.equals("mid") || type.equals("idi")) {
				type = "midi";
			}
			else if (type.equals("wav")) {
				type = "x-wav";
			}
			applyVolume: {
				players[slot] = Manager.createPlayer(stream, "audio/"
						+ type);
				players[slot].realize();
				players[slot].prefetch();
				// Levels 1, 2, 3, 4, 9, 11 and 12 keep the player's own volume. Level 0 lowers the
				// field to 50, which then holds for later loads; other levels use the field,
				// initially 60.
				if (game.level == 2 
						|| game.level == 3
						|| game.level == 9
						|| game.level == 12
						|| game.level == 4 
						|| game.level == 1
						|| game.level == 11) {
					break applyVolume;
				}
				if (game.level == 0) {
					volume = 50;
				}
				VolumeControl vc;
				if ((vc = (VolumeControl) players[slot].getControl("VolumeControl")) != null) {
					vc.setLevel(this.volume);
					break applyVolume;
				}
				System.out.println(this.paths[slot] + " VolumeControl is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void play(String file) {
		play(file, -1);
	}

	public final void play(String file, int loops) {
		// Only names ending in .mid, midi or .wav are played, and only while enabled; other names
		// are ignored without recording them as current music.
		if (file == null || file.length() == 0 || file.equals("null")) {
			return;
		}
		String type = file.substring(file.length() - 4).toLowerCase();
		if ((type.equals(".mid") || type.equals("midi") || type
				.equals(".wav")) && this.enabled) {
			this.game.currentMusic = file;
			this.game.musicLoops = loops;
			try {
				if (this.current >= 0 && 
						this.paths != null && this.players != null && 
						this.players[this.current] != null && 
						file.equals(this.paths[this.current])) {
					if (this.players[this.current].getState() == Player.STARTED) {
						return;
					}
				}
				if (this.current >= 0 && 
						this.paths != null && file.substring(file.length() - 3, file.length()).equals(
						this.paths[this.current].substring(this.paths[this.current].length() - 3, this.paths[this.current].length()))) {
					stopAll();
				}
				{
					// With capacity 1 the count wraps to 0. The players held are released, the
					// arrays are rebuilt with one slot, and the new file loads into slot 0.
					if (this.playerCount >= this.capacity) {
						stopAll();
						this.playerCount = 0;
					}
					// The arrays are rebuilt one slot longer, copying earlier entries, until the
					// file is found or a new last slot is filled and loaded.
					Player[] newPlayers = new Player[this.playerCount + 1];
					String[] newPaths = new String[this.playerCount + 1];
					int index = 0;
					while (true) {
						if (index >= this.playerCount) {
							newPaths[index] = file;
							this.paths = newPaths;
							this.players = newPlayers;
							this.load(index);
							this.playerCount++;
							break;
						}
						if (this.players != null) {
							newPlayers[index] = this.players[index];
						}
						if (this.paths != null) {
							newPaths[index] = this.paths[index];
						}
						if (this.paths[index].equals(file)) {
							if (this.players[index] == null) {
								this.load(index);
								newPlayers[index] = this.players[index];
							}
							break;
						}
						index++;
					}
					this.current = index;
					// A loops value of -1, passed by the one-argument play, makes the player loop
					// indefinitely.
					this.players[this.current].setLoopCount(loops);
					this.players[this.current].start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void stopAll() {
		// An exception from one player is printed and the loop still releases the rest.
		for (int i = 0; i < this.playerCount; i++) {
			try {
				this.current = -1;
				if (this.players != null && this.players[i] != null) {
					this.players[i].stop();
					this.players[i].deallocate();
					this.players[i].close();
					this.players[i] = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
