/*
 * Probes a stream URL with a GET request on a background thread and decides from the response
 * whether to browse, play, play as AAC, or leave the URL undetermined. For audio responses, the
 * body goes to a playlist parser that fills mPlayList. If parsing fails, mPlayList falls back to a
 * one-entry playlist holding the URL itself. The results sit in fields set during doInBackground
 * and are handed over once, on the UI thread, through the listener.
 */
package com.welbeto.nigarianradio.player;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import net.sourceforge.jplaylistparser.exception.JPlaylistParserException;
import net.sourceforge.jplaylistparser.parser.AutoDetectParser;
import net.sourceforge.jplaylistparser.playlist.Playlist;
import net.sourceforge.jplaylistparser.playlist.PlaylistEntry;

import org.xml.sax.SAXException;

public class DetermineActionTask extends AsyncTask<Void, Void, Void> {

	private int mResponseCode;
	private String mContentType;
	private HttpURLConnection conn;
	private Context mContext;
	private String mUrl;

	public static final String URL_ACTION_BROWSE = "browse";
	public static final String URL_ACTION_PLAY = "play";
	public static final String URL_ACTION_AAC = "aac";
	public static final String URL_ACTION_UNDETERMINED = "undetermined";
	
	private String mAction;
	private Playlist mPlayList;
	private MusicRetrieverPreparedListener mListener;
	private InputStream is;

	public DetermineActionTask(Context context, String url, MusicRetrieverPreparedListener listener) {
		mContext = context;
		mUrl = url;
		mListener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		processUri();
		return null;
	}

	private void processUri() {
		try {
			URL url = new URL(mUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(6000);
			conn.setReadTimeout(6000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", "ServeStream");
			mResponseCode = conn.getResponseCode();
			// getResponseCode returns -1 when the response is not valid HTTP; treating that as
			// success lets detection carry on from the content type.
			if (mResponseCode == -1) {
				mResponseCode = HttpURLConnection.HTTP_OK;
			}
			mContentType = conn.getContentType();
			is = conn.getInputStream();

			// With no Content-Type header, no playlist is built, so the listener receives a null
			// playlist.
			if (mContentType == null) {
				mAction = URL_ACTION_UNDETERMINED;
			}
			// text/html
			else if (mContentType.contains("text/html")) {
				mAction = URL_ACTION_BROWSE;
			} else if (mContentType.contains("audio/aac") || mContentType.contains("audio/aacp")) {
				mAction = URL_ACTION_AAC;
				getFilesInPlaylist(mContext, mUrl, mContentType, is);
			}
			// audio
			else {
				mAction = URL_ACTION_PLAY;
				getFilesInPlaylist(mContext, mUrl, mContentType, is);
			}

		} catch (final ProtocolException ex) {
			// Android HttpURLConnection can't do ICY, so we handle one special
			// case
			if (ex.getMessage().equals("Unexpected status line: ICY 200 OK")) {
				mAction = URL_ACTION_PLAY;
				// No body can be read in this case, so the URL itself becomes the single playlist
				// entry.
				storeFile(mContext, mUrl);
			} else {
				mAction = URL_ACTION_UNDETERMINED;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			mAction = URL_ACTION_UNDETERMINED;
		} finally {
			// On the audio paths getFilesInPlaylist has already closed the stream; this close
			// covers the HTML, null-content-type and failure paths.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		// mListener is called without a null check, so a listener must be supplied; mPlayList is
		// null unless an audio or ICY branch ran.
		mListener.onMusicRetrieverPrepared(mAction, mUrl, mPlayList);
	}

	public void getFilesInPlaylist(Context context, String uri, String contentType, InputStream is) {
		// A null uri returns before mPlayList is touched, so it keeps its earlier value.
		if (uri == null) {
			return;
		}
		AutoDetectParser parser = new AutoDetectParser();
		mPlayList = new Playlist();
		try {
			parser.parse(uri, contentType, is, mPlayList);
		} catch (IOException e) {
			mPlayList = null;
		} catch (SAXException e) {
			mPlayList = null;
		} catch (JPlaylistParserException e) {
			mPlayList = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// If any of the three parse exceptions occurred, the URL is treated as a direct stream:
		// one entry whose uri is the URL and whose track is "1".
		if (mPlayList == null) {
			// must be direct url
			mPlayList = new Playlist();
			PlaylistEntry blank = new PlaylistEntry();
			blank.set("uri", uri);
			blank.set("track", "1");
			mPlayList.add(blank);
		}
	}

	/**
	 * Builds the same one-entry playlist as the parse fallback, without reading any response body.
	 */
	public void storeFile(Context context, String uri) {
		mPlayList = new Playlist();
		PlaylistEntry blank = new PlaylistEntry();
		blank.set("uri", uri);
		blank.set("track", "1");
		mPlayList.add(blank);
	}

	public interface MusicRetrieverPreparedListener {
		public void onMusicRetrieverPrepared(String immediateAction, String url, Playlist playlist);
	}
}
