/*
 * Caches station data parsed from JSON and keeps the raw JSON text in a private app file. Reads
 * and writes each run on an AsyncTask background thread, and both parse the text into the shared
 * mData field. When a task finishes, the most recently registered listener receives mData on the
 * UI thread. A write parses before it stores, so the cache is updated even if writing the file
 * fails.
 */
package com.welbeto.nigarianradio.data;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class StationDataHelper {

	/**
	 * Name of the one file in the app's private storage that holds the last saved JSON text.
	 */
	private static final String FILE_NAME = "station_data";
	private Context mContext;
	private StationsData mData;
	private static StationDataHelper mInstance = null;

	/**
	 * The first call creates the helper with the Context it is given; every later call returns
	 * that same helper and ignores its own context.
	 */
	public static StationDataHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new StationDataHelper(context);
		}
		return mInstance;
	}

	public StationDataHelper(Context context) {
		mContext = context;
	}

	public boolean isStationDataAvailable() {
		// Stays false until a read or write task has parsed text into a non-null result.
		return mData != null;
	}

	public StationsData getStationData() {
		return mData;
	}

	/**
	 * Both task kinds share this field, so each new request replaces the previous listener, and
	 * only the latest one is called when any task finishes.
	 */
	private OnQueryCompleteListener mListener;

	public void getStationDataFromFile(OnQueryCompleteListener listener) {
		mListener = listener;
		new ReadFromFile().execute();
	}

	public void saveStationDataToFile(String data, OnQueryCompleteListener listener) {
		mListener = listener;

		new WriteToFile(data).execute();
	}

	private class WriteToFile extends AsyncTask<Void, Void, Void> {

		String data;

		public WriteToFile(String data) {
			this.data = data;
		}

		@Override
		protected Void doInBackground(Void... params) {
			saveDataToFile(data);
			return null;
		}

		/**
		 * Runs on the UI thread; mData may be null, or still hold older data, when parsing
		 * produced nothing or failed.
		 */
		protected void onPostExecute(Void result) {
			if (mListener != null) {
				mListener.onQueryComplete(mData);
			}
			super.onPostExecute(result);
		}
	}

	private class ReadFromFile extends AsyncTask<Void, Void, Void> {

		public ReadFromFile() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			loadDataFromFile();
			return null;
		}

		protected void onPostExecute(Void result) {
			if (mListener != null) {
				mListener.onQueryComplete(mData);
			}
			super.onPostExecute(result);
		}
	}

	private void saveDataToFile(String data) {
		// Text that fails to parse is still written to the file, while mData keeps its previous
		// value.
		parseData(data);
		saveData(data);
	}

	private void loadDataFromFile() {
		parseData(loadData());
	}

	public interface OnQueryCompleteListener {
		void onQueryComplete(StationsData data);
	}

	private String loadData() {
		StringBuilder stringBuilder = new StringBuilder();
		try {

			FileInputStream inputStream;

			// If nothing has been saved yet, this throws FileNotFoundException, which is an
			// IOException; the catch then returns whatever was read, here nothing.
			inputStream = mContext.openFileInput(FILE_NAME);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined without their line breaks.
				stringBuilder.append(line);
			}
			reader.close();
			inputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return stringBuilder.toString();
	}

	/**
	 * Parses the station JSON into the cached station data.
	 *
	 * @param data JSON describing the stations
	 */
	private void parseData(String data) {
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.create();
		try {
			// On malformed JSON the exception is caught and mData keeps its previous value.
			mData = gson.fromJson(data, StationsData.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void saveData(String data) {
		FileOutputStream outputStream;

		try {
			// MODE_PRIVATE replaces any earlier content rather than appending to it.
			outputStream = mContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			// getBytes uses the platform default charset, which matches the default-charset
			// InputStreamReader used in loadData.
			outputStream.write(data.getBytes());
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
