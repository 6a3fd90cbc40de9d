package com.welbeto.nigarianradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.welbeto.nigarianradio.service.MergedPlayerService;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, for the tests and StartApp.
 */
public class Host {

    /**
     * Serves MergedPlayerService to bindService as Android would; Robolectric does not.
     */
    public static MergedPlayerService serveMergedPlayerService(Application app) {
        // Every bindService from the app gets this one instance, so tests can read its state
        // directly.
        MergedPlayerService service = Robolectric.buildService(MergedPlayerService.class).create().get();
        // Call this before launching MainActivity, because its onCreate binds at once.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MergedPlayerService.class), service.onBind(null));
        return service;
    }

    /**
     * Leaves the station JSON where StationDataHelper keeps its file, as an earlier run would have.
     */
    public static void putStationFile(Context context, String json) throws IOException {
        // The name "station_data" has to match the file StationDataHelper reads and writes.
        Files.write(new File(context.getFilesDir(), "station_data").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Launches MainActivity and waits until its station list shows rows.
     */
    public static ListView launchStationList() throws InterruptedException {
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.station_list);
        // Rows show only after the background file read, or the save of the bundled list, reports
        // back.
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    /**
     * Runs the main looper until the condition holds: AsyncTasks and players work on real threads.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idleFor advances the paused main looper and runs its due messages. The sleep gives
            // worker threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
