package com.welbeto.nigarianradio.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Tries Android MediaPlayer first and falls back to the AAC decoder when setup or playback fails;
 * AAC callbacks arrive off the main thread and are posted through mHandler.
 */
public class MergedPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, PlayerCallback,
		MediaPlayer.OnPreparedListener {

	private AACPlayer aacPlayer;
	private MediaPlayer nativePlayer;
	private Context mContext;
	private boolean isPlayingAAC;
	private String url = "";
	private MergedPlayerCallbacks mListener;
	private Handler mHandler;

	public interface MergedPlayerCallbacks {

		/** Called when MediaPlayer is ready */
		public void onPrepared();

		/** called when error occurs */
		public void onError();
		
		public void onComplete();
	}

	public MergedPlayer(Context context) {
		mContext = context;
		// The Handler binds to the constructing thread's looper, so the constructor must run on a
		// thread that has one, normally the main thread.
		mHandler = new Handler();
		reIntializePlayer();
	}

	public void reIntializePlayer() {
		// stopPlayer nulls both players, so the null checks below always pass and fresh instances
		// are built on every call.
		stopPlayer();
		if (nativePlayer == null) {
			nativePlayer = new MediaPlayer();
			nativePlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
			nativePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			nativePlayer.setOnCompletionListener(this);
			nativePlayer.setOnErrorListener(this);
		}

		if (aacPlayer == null) {
			aacPlayer = new AACPlayer(this);

			try {
				// The stream handler factory can be set only once per JVM; later calls throw,
				// which is caught and logged, and the first handler stays active for "icy" URLs.
				URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
					@Override
					public URLStreamHandler createURLStreamHandler(String protocol) {
						System.out.println("Asking for stream handler for protocol: '" + protocol + "'");
						return "icy".equals(protocol) ? new IcyURLStreamHandler() : null;
					}
				});
			} catch (Throwable t) {
				System.out.println("Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);
			}
		}
	}

	/**
	 * Sets the data source and starts playback on the native or AAC player.
	 * 
	 * @param url
	 *            The file to play.
	 * @param isAAC
	 *            whether the stream should go straight to the AAC player
	 */
	public void setDataSource(String url, boolean isAAC) {
		this.url = url;
		if (!isAAC) {
			try {
				nativePlayer.setDataSource(url);
				nativePlayer.setOnPreparedListener(this);
				nativePlayer.prepareAsync();
			} catch (Exception ex) {
				// Any failure in setting up the native player sends the same URL to the AAC player
				// instead.
				aacPlayer.playAsync(url);
			}
		} else {
			aacPlayer.playAsync(url);
		}
	}

	public void setMergedPlayerCallbackListener(MergedPlayerCallbacks mergedPlayerCallbackListener) {
		mListener = mergedPlayerCallbackListener;
	}

	@Override
	public void playerAudioTrackCreated(AudioTrack atrack) {
	}

	@Override
	public void playerException(Throwable t) {
		t.printStackTrace();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onError();
				}
			}
		});
	}

	@Override
	public void playerMetadata(String key, String value) {
	}

	@Override
	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
		// Besides a stop or pause, this callback is what updates isPlayingAAC, so isPlaying reflects
		// the AAC state reported by the last buffer update.
		isPlayingAAC = isPlaying;
	}

	@Override
	public void playerStarted() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onPrepared();
				}
			}
		});
	}

	@Override
	public void playerStopped(int perf) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// A native error retries the stored URL on the AAC player, so onError reaches the listener
		// only when no AAC player exists.
		if(aacPlayer!=null) {
			aacPlayer.playAsync(url);
		} else if (mListener != null) {
			mListener.onError();
		}
		// Returning false makes MediaPlayer also call onCompletion, which does nothing here.
		return false;
	}

	/**
	 * Checks whether the native or the AAC player is playing music.
	 * 
	 * @return true if playing, false otherwise
	 * */
	public boolean isPlaying() {
		return nativePlayer.isPlaying() || isPlayingAAC;
	}

	/**
	 * Stop any current playback
	 */
	public void stop() {
		if (nativePlayer.isPlaying()) {
			nativePlayer.stop();
		}
		if (aacPlayer != null) {
			aacPlayer.stop();
		}
		isPlayingAAC = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Prepared callbacks come from the player's own thread rather than through mHandler.
		nativePlayer.start();
		if (mListener != null) {
			mListener.onPrepared();
		}
	}

	/**
	 * Stop the current track from playing.
	 */
	public void stopPlayer() {
		if (nativePlayer != null) {
			try {
				if (nativePlayer.isPlaying() && nativePlayer.isLooping()) {
					nativePlayer.stop();
				}
				nativePlayer.reset();
				nativePlayer.release();
			} finally {
				// Runs even when stop, reset or release throws, so the native player is always
				// dropped.
				nativePlayer = null;
			}
		}
		nativePlayer = null;

		if (aacPlayer != null) {
			aacPlayer.stop();
			aacPlayer = null;
		}
		isPlayingAAC = false;

	}

	/**
	 * Start track from current time.
	 */
	public void start() {
		if (nativePlayer != null) {
			nativePlayer.start();
		}
	}

	/**
	 * Pause the current track.
	 */
	public void pause() {
		if (nativePlayer != null) {
			nativePlayer.pause();
		}
		if (aacPlayer != null) {
			aacPlayer.stop();
		}
		isPlayingAAC = false;
	}
}
