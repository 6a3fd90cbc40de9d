// Stand-in for the aacdecoder library and the audio device, which are not rebuilt here: it reads the
// stream on a thread of its own and reports as a player would; nothing is decoded or played aloud.
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AACPlayer {

	private final PlayerCallback playerCallback;
	private volatile Thread playThread;

	public AACPlayer(PlayerCallback playerCallback) {
		this.playerCallback = playerCallback;
	}

	/**
	 * playerStarted comes with the first bytes, then playerPCMFeedBuffer while bytes keep coming; a
	 * failed connection or read calls playerException.
	 */
	public void playAsync(final String url) {
		stop();
		playThread = new Thread("AACPlayer") {
			@Override
			public void run() {
				play(url, this);
			}
		};
		playThread.start();
	}

	private void play(String url, Thread self) {
		try (InputStream in = new URL(url).openStream()) {
			byte[] buffer = new byte[4096];
			boolean started = false;
			int count;
			while ((count = in.read(buffer)) != -1 && playThread == self) {
				if (!started) {
					started = true;
					playerCallback.playerStarted();
				}
				// Passes byte counts here, where the real player reports milliseconds.
				playerCallback.playerPCMFeedBuffer(true, count, buffer.length);
			}
		} catch (IOException e) {
			if (playThread == self) {
				playerCallback.playerException(e);
			}
		}
	}

	/**
	 * Ends the playing thread, which reports nothing more, and calls playerStopped.
	 */
	public void stop() {
		if (playThread != null) {
			playThread = null;
			playerCallback.playerStopped(0);
		}
	}
}
