/*
 * Bound Android service that plays a radio Station through one reusable MergedPlayer, trying the
 * station's three links in order. playRadio records the station and resets the link index, and
 * playRadioInternal stops and reinitializes the player, then starts a DetermineActionTask for the
 * current link. The task's callback passes either the lookup's url or the first playlist entry's
 * "uri" to setDataSource. The player reports back through onPrepared, onError and onComplete:
 * onError advances to the next link, and onComplete tries the next playlist entry or else reports
 * a stop. Phone calls pause and resume the same player instead of stopping it.
 */
package com.welbeto.nigarianradio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welbeto.nigarianradio.data.Station;
import com.welbeto.nigarianradio.player.DetermineActionTask;
import com.welbeto.nigarianradio.player.MergedPlayer;
import com.welbeto.nigarianradio.utils.AppUtils;

import java.io.IOException;

import net.sourceforge.jplaylistparser.playlist.Playlist;
import net.sourceforge.jplaylistparser.playlist.PlaylistEntry;

public class MergedPlayerService extends Service implements
		MergedPlayer.MergedPlayerCallbacks {

	// binder
	private final IBinder radioBinder = new RadioBinder();

	/**
	 * Created in initPlayer and never set to null; stopMediaPlayer depends on that because it
	 * calls stopPlayer without a null check.
	 */
	private MergedPlayer player;

	private Station currentPlayingStation;

	/**
	 * currentStreamIndex picks link1 to link3 (0 to 2) and reaches 3 once all have failed;
	 * currentPlaylistIndex is the entry of currentPlaylist being played.
	 */
	private int currentStreamIndex, currentPlaylistIndex;

	private Playlist currentPlaylist;

	/**
	 * Must be true for onComplete to move through currentPlaylist; when false, a finished stream
	 * is reported as a stop.
	 */
	private boolean isPlayingPlaylist;

	private boolean workingLinkFound;

	private boolean isPlaying;

	/**
	 * The latest link lookup, cancelled by stopMediaPlayer so its result cannot reach a player
	 * that has already moved on.
	 */
	private DetermineActionTask lookupTask;

	private static final String TAG = "RADIO SERVICE";

	private TelephonyManager telephoneManager = null;

	public interface MediaPlayerCallbacks {
		public void onPrepared(Station aStation);

		public void onNoStreamFound(Station aStation);

		public void onStop(Station aStation, boolean isNetworkError);
	}

	private MediaPlayerCallbacks mListener;

	public class RadioBinder extends Binder {
		public MergedPlayerService getService() {
			return MergedPlayerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return radioBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		initPlayer();
	}

	@Override
	public void onDestroy() {
		// stop listening to call state changes
		if (telephoneManager != null) {
			telephoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			telephoneManager = null;
		}
		stopMediaPlayer(true);
		super.onDestroy();
	}

	/**
	 * Makes the service the player's callback listener so onPrepared, onError and onComplete below
	 * receive its events; both indexes start at zero.
	 */
	public void initPlayer() {
		player = new MergedPlayer(getApplicationContext());
		player.setMergedPlayerCallbackListener(this);
		currentStreamIndex = 0;
		currentPlaylistIndex = 0;
		isPlaying = false;
	}

	public void setCallbackListener(MediaPlayerCallbacks listener) {
		mListener = listener;
	}

	public void playRadio(Station aStationObj) {
		currentStreamIndex = 0;
		// Set here rather than in playRadioInternal and never cleared by setStopCallback, so it
		// names the station across all link retries and after a stop.
		currentPlayingStation = aStationObj;
		playRadioInternal(aStationObj);
	}

	private void playRadioInternal(final Station aStationObj) {
		// A null station has no links, so the listener gets onNoStreamFound with null instead.
		if (aStationObj != null) {
			String stationLinks[] = { aStationObj.getLink1(),
					aStationObj.getLink2(), aStationObj.getLink3() };

			// clean up old media player
			stopMediaPlayer(false);

			if (player == null) {
				player = new MergedPlayer(getApplicationContext());
				player.setMergedPlayerCallbackListener(this);
			}
			
			// The same player object serves every attempt, so it is stopped and then reinitialized
			// before each new data source.
			player.reIntializePlayer();

			// stationLinks always has three entries, so currentStreamIndex must be below 3 here,
			// which setNextStream checks.
			tryStationURL(aStationObj, stationLinks[currentStreamIndex]);
		} else {
			if (mListener != null) {
				mListener.onNoStreamFound(aStationObj);
			}
		}
	}

	private void tryStationURL(final Station aStationObj, String stationLink) {
		// A null or empty link moves straight to the next index.
		if (stationLink != null && !stationLink.contentEquals("")) {
			String stationUrl = AppUtils.getDecodedUrl(stationLink);
			System.out.println("URL : " + stationUrl);

			DetermineActionTask task = new DetermineActionTask(this,
					stationUrl, new DetermineActionTask.MusicRetrieverPreparedListener() {

						@Override
						public void onMusicRetrieverPrepared(String action,
								String url, Playlist playList) {
							// With no playlist entries, the lookup's own url is played directly
							// instead of being treated as a failed link.
							if (playList == null
									|| playList.getPlaylistEntries().size() <= 0) {

								try {
									playUsingMediaPlayer(action,
											aStationObj, url);
									workingLinkFound = true;
								} catch (Exception exp) {
									setNextStream(aStationObj);
									Log.e(TAG, "Error setting data source", exp);
								}
							} else {
								// use the data in the playlist to set station
								// link
								currentPlaylist = playList;
								try {
									PlaylistEntry entry = playList
											.getPlaylistEntries().get(0);
									// Only the first entry starts here; later entries are reached
									// through onComplete and playNextSongFromPlaylist.
									String playlistURL = entry.get("uri");

									System.out.println("Playlist URL :: "
											+ playlistURL);

									playUsingMediaPlayer(action,
											aStationObj, playlistURL);
									workingLinkFound = true;
								} catch (Exception exp) {
									setNextStream(aStationObj);
									Log.e(TAG, "Error setting data source", exp);
								}
							}

						}
					});
			task.execute();
			lookupTask = task;
		} else {
			setNextStream(aStationObj);
		}
	}

	private void playUsingMediaPlayer(String action, Station aStationObj,
			String aUrl) throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {

		// The flag is true only when the lookup's action is exactly "aac";
		// playNextSongFromPlaylist passes "play", so its entries always get false.
		player.setDataSource(aUrl, action.contentEquals("aac"));
	}

	/**
	 * Example: link1 errors, the index goes from 0 to 1 and link2 is retried; when link3 errors
	 * the index becomes 3 and onNoStreamFound is sent, ending the retries.
	 */
	private void setNextStream(Station aStationObj) {
		workingLinkFound = false;
		isPlaying = false;

		currentStreamIndex += 1;
		if (currentStreamIndex < 3) {
			playRadioInternal(aStationObj);
		} else {
			if (!workingLinkFound && mListener != null) {
				mListener.onNoStreamFound(aStationObj);
			}
		}
	}

	/**
	 * Returns false when not in playlist mode, when there is no playlist, or when the index passes
	 * the last entry. Example: with three entries and entry 0 playing, completions play entries 1
	 * and 2, and the next one returns false. If an entry fails to start, the next station link is
	 * tried.
	 */
	private boolean playNextSongFromPlaylist() {
		boolean anotherSongExist = true;

		if (isPlayingPlaylist && currentPlaylist != null) {

			++currentPlaylistIndex;

			if (currentPlaylistIndex < currentPlaylist.getPlaylistEntries()
					.size()) {
				PlaylistEntry entry = currentPlaylist.getPlaylistEntries().get(
						currentPlaylistIndex);
				try {

					playUsingMediaPlayer("play", currentPlayingStation,
							entry.get("uri"));
					workingLinkFound = true;
				} catch (Exception exp) {
					setNextStream(currentPlayingStation);
				}
			} else {
				anotherSongExist = false;
			}

		} else {
			anotherSongExist = false;
		}

		return anotherSongExist;
	}

	public void stopRadio() {
		// telephoneManager stays null until a stream has been prepared; the exception from calling
		// listen on it is caught so the stop still runs.
		try {
			// stop listening to call state changes
			telephoneManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_NONE);
			telephoneManager = null;
		} catch (Exception exp) {
			Log.v(TAG,
					"Exception when changing listening phone stats "
							+ exp.getMessage());
		}

		stopMediaPlayer(true);
	}

	public void stopMediaPlayer(boolean isCallBackAllowed) {
		// A link still being looked up is for this player: its result must not reach the next one.
		if (lookupTask != null) {
			lookupTask.cancel(true);
		}
		player.stopPlayer();
		if (isCallBackAllowed) {
			setStopCallback(false);
		}
		isPlaying = false;
	}

	/**
	 * currentPlayingStation is left set, so getCurrentPlayingStation still returns the stopped
	 * station.
	 */
	public void setStopCallback(boolean isNetworkError) {
		if (mListener != null) {
			mListener.onStop(currentPlayingStation, isNetworkError);
		}
	}

	public Station getCurrentPlayingStation() {
		return currentPlayingStation;
	}

	public boolean isMusicPlaying() {
		return isPlaying;
	}

	// pauses the radio on phone calls
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			if (state == TelephonyManager.CALL_STATE_RINGING) {
				// Pause radio playback
				if (player != null && player.isPlaying()) {
					player.pause();
				}

			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				// Not in call: Play music
				if (player != null) {
					// Idle calls start() whenever a player exists, even when no call had paused
					// it.
					player.start();
				}
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				// A call is dialing, active or on hold
				if (player != null && player.isPlaying()) {
					player.pause();
				}
			}

			super.onCallStateChanged(state, incomingNumber);
		}

	};

	/**
	 * Runs once MergedPlayer has a source ready; the call-state listener is registered only on the
	 * first preparation and is removed in stopRadio or onDestroy.
	 */
	@Override
	public void onPrepared() {
		// listen to call state changes
		if (telephoneManager == null) {
			telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephoneManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		}

		isPlaying = true;

		Log.v(TAG, "Stream playing");
		if (mListener != null) {
			mListener.onPrepared(currentPlayingStation);
		}

	}

	@Override
	public void onError() {
		// Any player error counts against the current link and moves on to the next, up to the
		// third link.
		setNextStream(currentPlayingStation);
	}

	@Override
	public void onComplete() {
		if (!playNextSongFromPlaylist()) {
			setStopCallback(false);
		}

	}
}
