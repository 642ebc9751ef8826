package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player (SaveData.inventory) on MMAPI. Track n is the MIDI file "/n.mid"; a missing
 * file or a device without sound leaves it silent.
 */
public final class Inventory {
	public int trackId = -1;
	public int volume = 50;
	public int loopCount = -1;
	private Player player;

	public void play(String path, int volume) {
		stop();
		this.trackId = -1;
		this.volume = volume;
		try {
			InputStream in = getClass().getResourceAsStream(path);
			if (in == null) {
				return;
			}
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(loopCount);
			resume(volume);
		} catch (Throwable e) {
			player = null;
		}
	}

	public void play(int trackId, int volume) {
		play("/" + trackId + ".mid", volume);
		this.trackId = trackId;
	}

	/**
	 * Called each frame while music is on: keeps the track playing at this volume.
	 */
	public void resume(int volume) {
		this.volume = volume;
		if (player == null) {
			return;
		}
		try {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null && control.getLevel() != volume) {
				control.setLevel(volume);
			}
			if (player.getState() != Player.STARTED) {
				player.start();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Called each frame while music is off.
	 */
	public void pause() {
		try {
			if (player != null && player.getState() == Player.STARTED) {
				player.stop();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Stops and frees the player; trackId stays so the track can be played again.
	 */
	public void stop() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
			}
			player = null;
		}
	}
}
