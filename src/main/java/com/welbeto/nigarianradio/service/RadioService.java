/*
 * Bound Android service that plays a radio Station with the platform MediaPlayer, trying its three
 * links in order. playRadioInternal releases the previous MediaPlayer, builds and configures a new
 * one, and starts a DetermineActionTask for the current link. The task's callback feeds the first
 * playlist entry's "uri" to playUsingMediaPlayer, which prepares asynchronously and starts
 * playback in its prepared listener. MediaPlayer errors move to the next link through onError, and
 * completion moves through the playlist or reports a stop. A call-state listener, registered when
 * the first stream is prepared, pauses and resumes playback around phone calls.
 */
package com.welbeto.nigarianradio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welbeto.nigarianradio.data.Station;
import com.welbeto.nigarianradio.player.DetermineActionTask;
import com.welbeto.nigarianradio.utils.AppUtils;

import java.io.IOException;

import net.sourceforge.jplaylistparser.playlist.Playlist;
import net.sourceforge.jplaylistparser.playlist.PlaylistEntry;

public class RadioService extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener{
	
	//binder
	private final IBinder radioBinder = new RadioBinder();
	
	/**
	 * Set to null by every stopMediaPlayer and rebuilt in playRadioInternal, so code that uses it
	 * must run after a playRadio.
	 */
	private MediaPlayer player;
	
	private Station currentPlayingStation;
	
	/**
	 * currentStreamIndex picks link1 to link3 (0 to 2) and reaches 3 once all have failed;
	 * currentPlaylistIndex is the playlist entry being played.
	 */
	private int currentStreamIndex, currentPlaylistIndex;
	
	private Playlist currentPlaylist;
	
	private boolean isPlayingPlaylist;
	
	private boolean workingLinkFound;
	
	/**
	 * True only from the prepared callback until the next stop or link change; isMusicPlaying
	 * returns it.
	 */
	private boolean isPlaying;
	
	/**
	 * The latest link lookup, cancelled by stopMediaPlayer so its result cannot start a player
	 * that has already been replaced.
	 */
	private DetermineActionTask lookupTask;
	
	private static final String TAG = "RADIO SERVICE";
	
	private TelephonyManager telephoneManager = null;
	
	public interface MediaPlayerCallbacks{
		public void onPrepared(Station aStation);
		public void onNoStreamFound(Station aStation);
		public void onStop(Station aStation, boolean isNetworkError);
	}
	
	private MediaPlayerCallbacks mListener;
	
	public class RadioBinder extends Binder{
		public RadioService getService(){
			return RadioService.this;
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
	public void onCreate(){
		super.onCreate();
		
		// Built here so initMusicPlayer has a player to configure; the first playRadio releases it
		// and builds another.
		player = new MediaPlayer();
		initMusicPlayer();
		isPlaying = false;
	}
	
	@Override
	public void onDestroy(){
		//stop listening to call state changes
		if (telephoneManager != null) {
			telephoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			telephoneManager = null;
		}
		stopMediaPlayer(true);
		super.onDestroy();
	}
	
	public void initMusicPlayer(){
		// PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off, so the stream keeps
		// playing.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		currentStreamIndex = 0;
		currentPlaylistIndex = 0;
	}
	
	public void setCallbackListener(MediaPlayerCallbacks listener){
		mListener = listener;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (!playNextSongFromPlaylist()) {
			setStopCallback(false);
		}
		
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		setNextStream(currentPlayingStation);
		// The error is handled by moving to the next link: returning true keeps MediaPlayer from
		// also invoking onCompletion, which would report a stop while that link is tried.
		return true;
	}
	
	/**
	 * Every new request restarts from link1.
	 */
	public void playRadio(Station aStationObj){
		currentStreamIndex = 0;
		playRadioInternal(aStationObj);
	}
	
	@SuppressWarnings("static-access")
	private void playRadioInternal(final Station aStationObj){
		currentPlayingStation = aStationObj;
		// The array always has three entries, so currentStreamIndex must be below 3 here;
		// setNextStream checks this before calling back in.
		String stationLinks[] = {aStationObj.getLink1(), aStationObj.getLink2(), aStationObj.getLink3()};
		
		//clean up old media player
		stopMediaPlayer(false);
		
		// stopMediaPlayer always nulls the player, so every attempt builds a fresh MediaPlayer.
		// Wake mode, listeners and stream type must be set again each time.
		if (player == null) {
			player = new MediaPlayer();
		}
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		//audio type
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		
		tryStationURL(aStationObj, stationLinks[currentStreamIndex]);
	}
	
	private void tryStationURL(final Station aStationObj, String stationLink){
		// A null or empty link is skipped at once without starting a lookup.
		if (stationLink != null && !stationLink.contentEquals("")) {
			String stationUrl = AppUtils.getDecodedUrl(stationLink);
			System.out.println("URL : " + stationUrl);
			
			DetermineActionTask task = new DetermineActionTask(this, stationUrl, 
					new DetermineActionTask.MusicRetrieverPreparedListener() {
				
				@Override
				public void onMusicRetrieverPrepared(String action, String url,
						Playlist playList) {
					// A lookup with no playlist entries is treated as a failed link, and the next
					// link is tried.
					if (playList == null || playList.getPlaylistEntries().size() <= 0) {
						
						setNextStream(aStationObj);
					}else {
						//use the data in the playlist to set station link
						currentPlaylist = playList;
						try {
							PlaylistEntry entry = playList.getPlaylistEntries().get(0);
							String playlistURL = entry.get("uri");
							
							System.out.println("Playlist URL :: " + playlistURL);
							
							playUsingMediaPlayer(aStationObj, playlistURL);
							// Set once setDataSource and prepareAsync are accepted; playback is
							// only confirmed later, in the prepared listener.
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
		}
		else {
			setNextStream(aStationObj);
		}
	}
	
	/**
	 * Callers catch any exception from here and treat it as a failed link.
	 */
	private void playUsingMediaPlayer(final Station aStationObj, String aUrl) 
			throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {
		
		//clean up the already playing audio
		if (player.isPlaying()) {
			player.stop();
		}
		
		player.setDataSource(aUrl);
		player.prepareAsync();
		
		// On preparation, this starts playback, registers the call-state listener if it is not
		// already registered, and reports onPrepared for the station passed in.
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				//listen to call state changes
				if (telephoneManager == null) {
					telephoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					telephoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				}
				
				player.start();
				isPlaying = true;
				
				Log.v(TAG, "Stream playing");
				if (mListener != null) {
					mListener.onPrepared(aStationObj);
				}
			}
		});
	}
	
	/**
	 * Example: link1 fails, the index goes from 0 to 1 and a fresh player tries link2; after link3
	 * fails the index becomes 3 and onNoStreamFound is sent, ending the chain.
	 */
	private void setNextStream(Station aStationObj){
		workingLinkFound = false;
		isPlaying = false;
		
		currentStreamIndex += 1;
		if (currentStreamIndex < 3) {
			playRadioInternal(aStationObj);
		}else {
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
	private boolean playNextSongFromPlaylist(){
		boolean anotherSongExist = true;
		
		if (isPlayingPlaylist && currentPlaylist != null) {
			
			++currentPlaylistIndex;
			
			if (currentPlaylistIndex < currentPlaylist.getPlaylistEntries().size()) {
				PlaylistEntry entry = currentPlaylist.getPlaylistEntries().get(currentPlaylistIndex);
				try {
					
					playUsingMediaPlayer(currentPlayingStation, entry.get("uri"));
					workingLinkFound = true;
				} catch (Exception exp) {
					setNextStream(currentPlayingStation);
				}
			}else {
				anotherSongExist = false;
			}
			
		}else {
			anotherSongExist = false;
		}
		
		return anotherSongExist;
	}
	
	public void stopRadio(){
		// If no stream was ever prepared, telephoneManager is null; the exception is caught and
		// logged so the player is still released below.
		try {
			//stop listening to call state changes
			telephoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			telephoneManager = null;
		}catch (Exception exp) {
			Log.v(TAG, "Exception when changing listening phone stats " + exp.getMessage());
		}
		
		stopMediaPlayer(true);
	}
	
	/**
	 * With false, playRadioInternal keeps the station and the listener hears nothing between
	 * attempts; with true, onStop is sent and currentPlayingStation is cleared.
	 */
	public void stopMediaPlayer(boolean isCallBackAllowed){
		// A link still being looked up is for this player: its result must not reach the next one.
		if (lookupTask != null) {
			lookupTask.cancel(true);
		}
		if (player != null) {

			try {
				// Only a playing, looping player gets stop(); reset() and release() are always
				// called and free the player in any state.
				if (player.isPlaying() && player.isLooping()) {
					player.stop();
				}
				player.reset();
				player.release();
			} finally {
				player = null;
			}
			
		}
		player = null;
		if (isCallBackAllowed) {
			setStopCallback(false);
		}
		isPlaying = false;
	}
	
	/**
	 * Reports the stop and then clears the station, so getCurrentPlayingStation returns null
	 * afterwards.
	 */
	public void setStopCallback(boolean isNetworkError){
		if (mListener != null) {
			mListener.onStop(currentPlayingStation, isNetworkError);
		}
		currentPlayingStation = null;
	}
	
	public Station getCurrentPlayingStation(){
		return currentPlayingStation;
	}
	
	public boolean isMusicPlaying(){
		return isPlaying; 
	}
	
	//pauses the radio on phone calls
	private PhoneStateListener phoneStateListener = new PhoneStateListener(){

		// Pauses rather than releases, so the same prepared player can resume with start() when
		// the call ends.
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			
            if(state == TelephonyManager.CALL_STATE_RINGING){
                //Pause radio playback
            	if (player != null && player.isPlaying()) {
            		player.pause();
				}
                
            }
            else if(state == TelephonyManager.CALL_STATE_IDLE){
                //Not in call: Play music
            	if (player != null) {
					// Idle calls start() whenever a player exists, even when no call had paused
					// it.
					player.start();
				}
                
            }
            else if(state == TelephonyManager.CALL_STATE_OFFHOOK){
                //A call is dialing, active or on hold
                if (player != null && player.isPlaying()) {
            		player.pause();
				}
            }
			
			super.onCallStateChanged(state, incomingNumber);
		}
		
	};

}
