/*
 * Runs the app end to end under Robolectric. The first launch has no station file, so the bundled
 * list is shown. A second launch reads a stored file whose single station points at a local
 * StreamServer. The test taps that station to play it, then taps it again to stop it.
 */
package com.welbeto.nigarianradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welbeto.nigarianradio.service.MergedPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheStationsAndPlaysAndStopsTheOneTapped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service must be served before launch so that the bindService call in onCreate
        // connects.
        MergedPlayerService service = Host.serveMergedPlayerService(app);

        ListView firstStart = Host.launchStationList();
        assertEquals("Station 1", ((TextView) firstStart.getChildAt(0).findViewById(R.id.station_1_title)).getText().toString());
        // The bundled list fills six adapter rows.
        assertEquals(6, firstStart.getAdapter().getCount());

        try (StreamServer server = new StreamServer()) {
            // The shadow player prepares only data sources that have registered media info. The
            // PLS link resolves to /stream.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/stream")), new ShadowMediaPlayer.MediaInfo(60000, 0));
            // A stored file replaces the bundled list at the next launch. The first link answers
            // 404, so playback has to move on to the playlist.
            Host.putStationFile(app, "{\"stations\": [" + server.stationJson("1", "/dead", "/list.pls") + "]}");
            ListView list = Host.launchStationList();

            list.getChildAt(0).findViewById(R.id.station_1_item).performClick();
            // Waits for both the service state and the redrawn row, because the adapter is updated
            // by the onPrepared callback.
            Host.waitFor(() -> service.isMusicPlaying() && background(list) == R.drawable.bg_station_active);
            assertEquals("1", service.getCurrentPlayingStation().getId());

            // A second tap on the station that is playing goes to stopRadio.
            list.getChildAt(0).findViewById(R.id.station_1_item).performClick();
            Host.waitFor(() -> background(list) == R.drawable.bg_station);
            assertFalse(service.isMusicPlaying());
        }
    }

    private static int background(ListView list) {
        View cell = list.getChildAt(0).findViewById(R.id.station_1_item);
        // Returns 0 when the cell has no background, so the wait loops keep polling instead of
        // failing.
        return cell.getBackground() == null ? 0 : shadowOf(cell.getBackground()).getCreatedFromResId();
    }
}
