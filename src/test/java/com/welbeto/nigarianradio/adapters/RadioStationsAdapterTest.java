/*
 * Checks the adapter against data saved and parsed through the StationDataHelper singleton, with
 * 13 stations and a configurable advert list. The test class is its own click listener and records
 * advert clicks in adClick. The tests cover row layout, touch handling on the advert WebView, the
 * banner used when there are no adverts, and how setState marks stations.
 */
package com.welbeto.nigarianradio.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.welbeto.nigarianradio.Host;
import com.welbeto.nigarianradio.R;
import com.welbeto.nigarianradio.data.Station;
import com.welbeto.nigarianradio.data.StationDataHelper;
import com.welbeto.nigarianradio.data.StationsData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioStationsAdapterTest implements RadioStationsAdapter.OnStationClickListener {

    private Activity activity;
    private ListView parent;
    private RadioStationsAdapter adapter;
    /**
     * Null until onAdClick runs, then set to "position id script".
     */
    private String adClick;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new ListView(activity);
        // One advert with id 7 and a percent-encoded script.
        adapter = load("{\"id\": \"7\", \"addscript\": \"%3Cp%3EAd%3C%2Fp%3E\"}");
    }

    /**
     * An adapter over 13 stations and these adverts, saved as the app saves its station file.
     */
    private RadioStationsAdapter load(String adverts) throws InterruptedException {
        StringBuilder json = new StringBuilder("{\"stations\": [");
        for (int i = 1; i <= 13; i++) {
            json.append(i > 1 ? ", " : "").append("{\"id\": \"").append(i).append("\", \"title\": \"Station ").append(i).append("\"}");
        }
        json.append("], \"adverts\": [").append(adverts).append("]}");
        StationsData[] data = new StationsData[1];
        // Saving parses the JSON and hands the result to the listener. The singleton keeps that
        // data, and setStateMarksOneStationAndResetsTheOthers reads it back.
        StationDataHelper.getInstance(activity).saveStationDataToFile(json.toString(), result -> data[0] = result);
        // The parsed result is delivered later, so the main looper has to run.
        Host.waitFor(() -> data[0] != null);
        RadioStationsAdapter loaded = new RadioStationsAdapter(activity, data[0]);
        loaded.setOnStationClickListener(this);
        return loaded;
    }

    @Test
    public void stationsComeInRowsOfFourWithAdRowsBetween() {
        // 13 stations in rows of four make four station rows (4, 4, 4, 1). Adverts take positions
        // 2 and 5, which gives 6 rows.
        assertEquals(6, adapter.getCount());
        assertEquals("Station 4", title(adapter.getView(0, null, parent), R.id.station_4_title));
        assertEquals("Station 5", title(adapter.getView(1, null, parent), R.id.station_1_title));
        // The first advert slot holds an AdMob banner.
        assertTrue(adapter.getView(2, null, parent) instanceof AdView);
        assertEquals("Station 9", title(adapter.getView(3, null, parent), R.id.station_1_title));

        // Station 13 sits alone in the last row. The other cells are INVISIBLE, so they keep their
        // space in the row.
        View lastRow = adapter.getView(4, null, parent);
        assertEquals("Station 13", title(lastRow, R.id.station_1_title));
        assertEquals(View.VISIBLE, lastRow.findViewById(R.id.station_1_item).getVisibility());
        assertEquals(View.INVISIBLE, lastRow.findViewById(R.id.station_2_item).getVisibility());
        assertEquals(View.INVISIBLE, lastRow.findViewById(R.id.station_4_item).getVisibility());
    }

    @Test
    public void touchingTheAdvertRowReportsItsClickButNotADrag() throws InterruptedException {
        // The Facebook banner has not loaded, so the advert row shows the app's own advert.
        WebView advert = (WebView) ((ViewGroup) adapter.getView(5, null, parent)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // The list takes over a first drag (a cancel), then the user drags again for longer than a click.
        advert.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        advert.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        advert.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        advert.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, 40, 0));
        Thread.sleep(250);
        advert.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 40, 0));
        // Neither the cancelled touch nor the long drag counts as a click.
        assertNull(adClick);

        advert.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        advert.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // A short press reports advert index 0 rather than list position 5, along with id 7 and
        // the decoded script.
        assertEquals("0 7 <p>Ad</p>", adClick);
    }

    @Test
    public void withNoAdvertsTheAdvertRowShowsTheBanner() throws InterruptedException {
        // An empty advert list makes the slot show the Facebook banner.
        assertTrue(load("").getView(5, null, parent) instanceof com.facebook.ads.AdView);
    }

    @Test
    public void setStateMarksOneStationAndResetsTheOthers() {
        // Taken from the helper's data, so these are the same Station objects the adapter received
        // in load.
        Station second = StationDataHelper.getInstance(activity).getStationData().getStations().get(1);
        Station third = StationDataHelper.getInstance(activity).getStationData().getStations().get(2);
        adapter.setState(second, RadioStationsAdapter.STATION_CONNECTED);
        View row = adapter.getView(0, null, parent);
        assertEquals(R.drawable.bg_station_active, background(row, R.id.station_2_item));
        assertEquals(R.drawable.bg_station, background(row, R.id.station_1_item));

        adapter.setState(third, RadioStationsAdapter.STATION_DISCONNECTED);
        // Passing the old row as convertView checks that a recycled row is redrawn with the new
        // state.
        row = adapter.getView(0, row, parent);
        assertEquals(R.drawable.bg_station, background(row, R.id.station_2_item));
        // Marking the third station resets the second, so only one station is marked at a time.
        assertEquals(R.drawable.bg_station_inactive, background(row, R.id.station_3_item));
    }

    private static String title(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int background(View row, int id) {
        // getCreatedFromResId gives the drawable resource that the background was loaded from.
        return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Override
    public void onAdClick(int position, String advertId, String adScript) {
        adClick = position + " " + advertId + " " + adScript;
    }

    @Override
    public void onStationClick(Station station) {
    }
}
