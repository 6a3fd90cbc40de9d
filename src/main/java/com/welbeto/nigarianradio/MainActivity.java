/*
 * Shows the station list and plays or stops the tapped station through a bound
 * MergedPlayerService. onCreate builds an empty adapter, asks the StationDataHelper singleton to
 * read the stored station file with this activity as listener, then starts and binds the service.
 * Once connected, the service reports prepared, no-stream and stop events back here, and each one
 * sets the adapter's marked station. Taps reach the service only after onServiceConnected, and
 * advert taps are only logged to analytics.
 */
package com.welbeto.nigarianradio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welbeto.nigarianradio.adapters.RadioStationsAdapter;
import com.welbeto.nigarianradio.data.Station;
import com.welbeto.nigarianradio.data.StationDataHelper;
import com.welbeto.nigarianradio.data.StationsData;
import com.welbeto.nigarianradio.service.MergedPlayerService;

import java.util.Scanner;

/**
 * Lists the stations and plays the one tapped through MergedPlayerService.
 */
public class MainActivity extends Activity implements RadioStationsAdapter.OnStationClickListener,
        StationDataHelper.OnQueryCompleteListener, MergedPlayerService.MediaPlayerCallbacks, ServiceConnection {
    private RadioStationsAdapter mAdapter;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; onStationClick drops
     * taps while it is null.
     */
    private MergedPlayerService mService;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mTracker = ((NRApplication) getApplication()).getTracker();
        // The adapter starts with no data and is filled only when onQueryComplete receives parsed
        // stations.
        mAdapter = new RadioStationsAdapter(this, null);
        mAdapter.setOnStationClickListener(this);
        ((ListView) findViewById(R.id.station_list)).setAdapter(mAdapter);
        // The result comes back through onQueryComplete, since this activity is the listener.
        StationDataHelper.getInstance(this).getStationDataFromFile(this);
        Intent intent = new Intent(this, MergedPlayerService.class);
        // Starting the service as well as binding it keeps it running after unbindService in
        // onDestroy; a service that is only bound ends with its last client.
        startService(intent);
        bindService(intent, this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // This pairs with the bindService in onCreate.
        unbindService(this);
        super.onDestroy();
    }

    // The file holds no stations on first start: the bundled list is saved, and what that parsed
    // comes back here.
    @Override
    public void onQueryComplete(StationsData data) {
        if (data == null) {
            StationDataHelper.getInstance(this).saveStationDataToFile(readBundledStations(), this);
        } else {
            mAdapter.setData(data);
        }
    }

    private String readBundledStations() {
        // The "\A" delimiter matches only at the start of input, so next() returns the whole
        // resource as one token. An empty resource would make next() throw NoSuchElementException.
        // The try block closes the scanner and its stream.
        try (Scanner scanner = new Scanner(getResources().openRawResource(R.raw.station_data), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds only for the binder that MergedPlayerService returns.
        mService = ((MergedPlayerService.RadioBinder) binder).getService();
        // After this call, the service's prepared, no-stream and stop events come back to the
        // overrides below.
        mService.setCallbackListener(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    @Override
    public void onStationClick(Station station) {
        if (mService == null) {
            return;
        }
        // Compares by reference, so a second tap stops playback only when it passes the very
        // Station object the service is playing. A different station, or no playback, starts the
        // tapped station.
        if (mService.isMusicPlaying() && station == mService.getCurrentPlayingStation()) {
            mService.stopRadio();
        } else {
            mService.playRadio(station);
        }
    }

    @Override
    public void onAdClick(int position, String advertId, String adScript) {
        // Only the advert id goes into the event label. The position and script are not sent.
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Advert").setAction("Click").setLabel(advertId).build());
    }

    @Override
    public void onPrepared(Station aStation) {
        mAdapter.setState(aStation, RadioStationsAdapter.STATION_CONNECTED);
    }

    @Override
    public void onNoStreamFound(Station aStation) {
        mAdapter.setState(aStation, RadioStationsAdapter.STATION_DISCONNECTED);
    }

    @Override
    public void onStop(Station aStation, boolean isNetworkError) {
        // Every stop clears the mark, whatever the station and whether or not a network error
        // caused it.
        mAdapter.setState(null, RadioStationsAdapter.STATION_NOT_SELECTED);
    }
}
