/*
 * Bound Android service that plays a radio Station through the AAC decoder's MultiPlayer, trying
 * the station's three links in order. playRadio resets the link index, and playRadioInternal stops
 * any old player, builds a new MultiPlayer and hands the current link to a DetermineActionTask.
 * That task's callback plays the first playlist entry's "uri"; an empty result or an exception
 * moves on through setNextStream. Decoder callbacks arrive on the decoder's thread and are posted
 * to mHandler: playerStarted registers the call-state listener and reports onPrepared, and
 * playerException tries the next link. Clients bind through RadioBinder, set a
 * MediaPlayerCallbacks listener, then call playRadio and stopRadio.
 */
package com.welbeto.nigarianradio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welbeto.nigarianradio.data.Station;
import com.welbeto.nigarianradio.player.DetermineActionTask;
import com.welbeto.nigarianradio.utils.AppUtils;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.io.IOException;

import net.sourceforge.jplaylistparser.playlist.Playlist;
import net.sourceforge.jplaylistparser.playlist.PlaylistEntry;

public class AACRadioService extends Service implements PlayerCallback{
	
	//binder
	private final IBinder radioBinder = new RadioBinder();
	
	/**
	 * Rebuilt for every link attempt because stopMediaPlayer sets it to null, so it is null
	 * between a stop and the next playRadio.
	 */
	private MultiPlayer player;
	
	private Station currentPlayingStation;
	
	/**
	 * currentStreamIndex selects link1, link2 or link3 (0 to 2) and reaches 3 only once all of
	 * them have failed.
	 */
	private int currentStreamIndex, currentPlaylistIndex;
	
	private Playlist currentPlaylist;
	
	private boolean isPlayingPlaylist;
	
	private boolean workingLinkFound;
	
	/**
	 * Becomes true only when the decoder reports it has started, and false on every stop or link
	 * change; isMusicPlaying returns it.
	 */
	private boolean isPlaying;
	
	/**
	 * The latest link lookup, kept so stopMediaPlayer can cancel it.
	 */
	private DetermineActionTask lookupTask;
	
	// The decoder reports on its own thread; its reports are handled on the main thread.
	private Handler mHandler = new Handler();
	
	private static final String TAG = "RADIO SERVICE";
	
	private TelephonyManager telephoneManager = null;
	
	/**
	 * Reports to the bound client: onPrepared when audio starts, onNoStreamFound after the third
	 * link fails, and onStop when a stop is made with callbacks allowed.
	 */
	public interface MediaPlayerCallbacks{
		public void onPrepared(Station aStation);
		public void onNoStreamFound(Station aStation);
		public void onStop(Station aStation, boolean isNetworkError);
	}
	
	private MediaPlayerCallbacks mListener;
	
	/**
	 * A client in the same process casts the IBinder from onBind to RadioBinder and calls
	 * getService to reach this instance directly.
	 */
	public class RadioBinder extends Binder{
		public AACRadioService getService(){
			return AACRadioService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return radioBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// START_STICKY asks the system to recreate the service after it is killed; no intent data
		// is read.
		return START_STICKY;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		// The service itself is the decoder's callback target, so playerStarted and
		// playerException below receive this player's events.
		player = new MultiPlayer(this);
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
		// Passing true reports onStop to the listener before the service goes away.
		stopMediaPlayer(true);
		super.onDestroy();
	}
	
	public void initMusicPlayer(){
		currentStreamIndex = 0;
		currentPlaylistIndex = 0;
	}
	
	public void setCallbackListener(MediaPlayerCallbacks listener){
		mListener = listener;
	}
	
	/**
	 * Each new request starts again from the first link, so a retry chain from an earlier station
	 * does not carry over.
	 */
	public void playRadio(Station aStationObj){
		currentStreamIndex = 0;
		playRadioInternal(aStationObj);
	}
	
	/**
	 * Shared by playRadio and setNextStream: it tears down the previous attempt and its pending
	 * lookup without reporting a stop, then tries the link at currentStreamIndex.
	 */
	private void playRadioInternal(final Station aStationObj){
		currentPlayingStation = aStationObj;
		// The array always has three entries, so currentStreamIndex must be 0, 1 or 2 here;
		// setNextStream checks this before calling back in.
		String stationLinks[] = {aStationObj.getLink1(), aStationObj.getLink2(), aStationObj.getLink3()};
		
		//clean up old media player
		stopMediaPlayer(false);
		
		if (player == null) {
			player = new MultiPlayer(this);
		}
		
		tryStationURL(aStationObj, stationLinks[currentStreamIndex]);
	}
	
	private void tryStationURL(final Station aStationObj, String stationLink){
		// A null or empty link is skipped at once by moving to the next index, without starting a
		// lookup.
		if (stationLink != null && !stationLink.contentEquals("")) {
			String stationUrl = AppUtils.getDecodedUrl(stationLink);
			System.out.println("URL : " + stationUrl);
			
			DetermineActionTask task = new DetermineActionTask(this, stationUrl, 
					new DetermineActionTask.MusicRetrieverPreparedListener() {
				
				@Override
				public void onMusicRetrieverPrepared(String action, String url,
						Playlist playList) {
					// Only a lookup that yields at least one playlist entry is played; a missing
					// or empty playlist counts as a failed link.
					if (playList == null || playList.getPlaylistEntries().size() <= 0) {
						
						setNextStream(aStationObj);
					}else {
						//use the data in the playlist to set station link
						currentPlaylist = playList;
						try {
							PlaylistEntry entry = playList.getPlaylistEntries().get(0);
							// Only the first entry's "uri" value is played here, although the
							// whole playlist is kept in currentPlaylist.
							String playlistURL = entry.get("uri");
							
							System.out.println("Playlist URL :: " + playlistURL);
							
							playUsingMediaPlayer(aStationObj, playlistURL);
							workingLinkFound = true;
						} catch (Exception exp) {
							setNextStream(aStationObj);
							Log.e(TAG, "Error setting data source", exp);
						}
					}
					
				}
			});
			task.execute();
			// Stored so that a later stopMediaPlayer cancels this lookup and its callback does not
			// start playback on the next attempt.
			lookupTask = task;
		}
		else {
			setNextStream(aStationObj);
		}
	}
	
	private void playUsingMediaPlayer(Station aStationObj, String aUrl) 
			throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {
		
		// Stops anything this player is already decoding before the asynchronous play; success or
		// failure arrives later through playerStarted or playerException.
		player.stop();
		
		player.playAsync(aUrl);
	}
	
	/**
	 * Example: link1 fails, the index goes from 0 to 1 and link2 is tried; after link3 fails the
	 * index becomes 3 and onNoStreamFound is sent instead, ending the chain.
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
	
	/**
	 * If no stream ever started, telephoneManager is still null; the resulting exception is caught
	 * and logged so the stop below still runs.
	 */
	public void stopRadio(){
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
	 * With false, the listener is not told and currentPlayingStation is kept, which
	 * playRadioInternal relies on between link attempts; with true, onStop is sent and the station
	 * is cleared.
	 */
	public void stopMediaPlayer(boolean isCallBackAllowed){
		// A link still being looked up is for this player: its result must not reach the next one.
		if (lookupTask != null) {
			lookupTask.cancel(true);
		}
		if (player != null) {
			player.stop();
			player = null;
			
		}
		
		if (isCallBackAllowed) {
			setStopCallback(false);
		}
		isPlaying = false;
	}
	
	/**
	 * Reports the stop for the current station and then clears it, so getCurrentPlayingStation
	 * returns null afterwards.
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
	
	//stops the radio on phone calls
	private PhoneStateListener phoneStateListener = new PhoneStateListener(){

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			
            // Ringing and off-hook both stop the radio and report the stop; idle does not restart
            // it, so playback stays stopped after a call.
            if(state == TelephonyManager.CALL_STATE_RINGING){
                //Stop radio playback
            	if (player != null) {
            		// stopMediaPlayer nulls the player, so a later state change during the same
            		// call finds it null and reports nothing twice.
            		stopMediaPlayer(true);
				}
                
            }
            else if(state == TelephonyManager.CALL_STATE_IDLE){
                //Not in call: nothing to do
                
            }
            else if(state == TelephonyManager.CALL_STATE_OFFHOOK){
                //A call is dialing, active or on hold
                if (player != null) {
            		stopMediaPlayer(true);
				}
            }
			
			super.onCallStateChanged(state, incomingNumber);
		}
		
	};

	@Override
	public void playerAudioTrackCreated(AudioTrack atrack) {
		
	}

	@Override
	public void playerException(Throwable t) {
		// Runs on the decoder's thread; posting keeps setNextStream and the new player setup on
		// the main thread with the rest of the service state.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				setNextStream(currentPlayingStation);
			}
		});
	}

	@Override
	public void playerMetadata(String key, String value) {
		
	}

	@Override
	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
		
	}

	@Override
	public void playerStarted() {
		// Posted for the same reason as playerException; the call-state listener is registered
		// only on the first start and stays until stopRadio or onDestroy removes it.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				//listen to call state changes
				if (telephoneManager == null) {
					telephoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					telephoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				}
				
				isPlaying = true;
				
				Log.v(TAG, "Stream playing");
				if (mListener != null) {
					mListener.onPrepared(currentPlayingStation);
				}
			}
		});
	}

	@Override
	public void playerStopped(int perf) {
		
	}
}
