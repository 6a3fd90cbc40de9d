/*
 * Uses Host to stand in for the device: Host serves the player service and can place a station
 * file read from disk. It then launches MainActivity and walks the rows the ListView has created.
 * The screen is drawn by hand, because nothing lays the window out off a device.
 */
package com.welbeto.nigarianradio;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app under Robolectric: mvn -q test -Dtest=StartApp [-Dstations=FILE]. It does the
 * host's part, launches MainActivity, prints the station titles on screen and writes the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.serveMergedPlayerService(app);
        // Without the property no file is written, so MainActivity falls back to its bundled list.
        String stations = System.getProperty("stations");
        if (stations != null) {
            Host.putStationFile(app, new String(Files.readAllBytes(Paths.get(stations)), StandardCharsets.UTF_8));
        }
        ListView list = Host.launchStationList();

        // A station row holds up to four cells. Advert rows lack these ids, so findViewById
        // returns null for them.
        int[] titles = {R.id.station_1_title, R.id.station_2_title, R.id.station_3_title, R.id.station_4_title};
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : titles) {
                TextView title = list.getChildAt(i).findViewById(id);
                // Skips titles whose parent is hidden, such as the empty slots of a short last
                // row.
                if (title != null && ((View) title.getParent()).getVisibility() == View.VISIBLE) {
                    System.out.println(title.getText());
                }
            }
        }

        View screen = list.getRootView();
        DisplayMetrics metrics = list.getResources().getDisplayMetrics();
        // Exact specs at the display size make the root fill the screen. Without measure and
        // layout, the views would draw at zero size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under Maven.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
