/*
 * Uses separate StationDataHelper instances, not the singleton, so that one reads what another
 * wrote and nothing comes from memory. Each call is driven through complete, which waits on the
 * main looper for the listener.
 */
package com.welbeto.nigarianradio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.welbeto.nigarianradio.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class StationDataHelperTest {

    private static final String STATIONS = "{\"stations\": [{\"id\": \"1\", \"title\": \"One\", \"link1\": \"http%3A%2F%2Fone.example.com\"}],"
            + " \"adverts\": [{\"id\": \"7\", \"addscript\": \"%3Cp%3EAd%3C%2Fp%3E\"}]}";

    private final Context context = RuntimeEnvironment.getApplication();
    private boolean done;

    @Test
    public void savedStationsComeBackFromTheFile() throws Exception {
        // The writer is thrown away, so the reader below can get the data only from the file.
        complete(listener -> new StationDataHelper(context).saveStationDataToFile(STATIONS, listener));

        StationDataHelper reader = new StationDataHelper(context);
        // A new helper holds no data until it reads the file.
        assertFalse(reader.isStationDataAvailable());
        complete(reader::getStationDataFromFile);
        assertEquals("One", reader.getStationData().getStations().get(0).getTitle());
        assertEquals("7", reader.getStationData().getAdverts().get(0).getId());
    }

    @Test
    public void textThatDoesNotParseIsSavedWhileTheDataStays() throws Exception {
        StationDataHelper helper = new StationDataHelper(context);
        complete(listener -> helper.saveStationDataToFile(STATIONS, listener));
        StationsData saved = helper.getStationData();

        complete(listener -> helper.saveStationDataToFile("not json", listener));
        // Text that fails to parse still replaces the file, but the data parsed earlier stays as
        // the same object.
        assertSame(saved, helper.getStationData());
        assertEquals("not json", new String(Files.readAllBytes(new File(context.getFilesDir(), "station_data").toPath()), "UTF-8"));
    }

    private void complete(Consumer<StationDataHelper.OnQueryCompleteListener> query) throws InterruptedException {
        // done is reset so each call waits for its own callback.
        done = false;
        query.accept(data -> done = true);
        Host.waitFor(() -> done);
    }
}
