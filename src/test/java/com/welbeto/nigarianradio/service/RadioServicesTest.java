/*
 * Builds each player service directly with Robolectric against a fresh local StreamServer, and
 * hears its callbacks through Recorder. Recorder's await polls the main looper until the expected
 * event comes. Two tests replace the AsyncTask executor with a PausedExecutorService, so link
 * lookups wait until runAll. This lets a stop or a second play land before any lookup finishes.
 */
package com.welbeto.nigarianradio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.welbeto.nigarianradio.Host;
import com.welbeto.nigarianradio.StreamServer;
import com.welbeto.nigarianradio.data.Station;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.util.function.Consumer;

/**
 * Each service, as a client that binds it sees it: links tried in turn, the first that plays
 * reported, none that plays reported, and a stop reported, each on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioServicesTest {

    private StreamServer server;
    /**
     * The first link answers 404, the second is the PLS playlist, and there is no third link.
     */
    private Station deadThenPlaylist;
    /**
     * All three links answer 404, so every attempt fails.
     */
    private Station dead;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = new StreamServer();
        deadThenPlaylist = new Gson().fromJson(server.stationJson("1", "/dead", "/list.pls"), Station.class);
        dead = new Gson().fromJson(server.stationJson("2", "/dead", "/dead", "/dead"), Station.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void radioServicePlaysThroughMediaPlayer() throws Exception {
        // The PLS playlist resolves to /stream, and the shadow player prepares it only with this
        // media info registered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/stream")), new ShadowMediaPlayer.MediaInfo(60000, 0));
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        service.setCallbackListener(recorder);
        triesEachLinkAndStops(service::playRadio, service::stopRadio);
    }

    @Test
    public void radioServicePlaysAwakePausesForACallAndMovesOnWhenItsStreamFails() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/stream")), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Holds the shadow of the player created most recently.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        service.setCallbackListener(recorder);
        // Cleared so that the later check sees only a wake lock taken during playback.
        ShadowPowerManager.clearWakeLocks();
        service.playRadio(deadThenPlaylist);
        recorder.await("prepared", deadThenPlaylist);
        assertNotNull(ShadowPowerManager.getLatestWakeLock());

        ShadowTelephonyManager telephony = shadowOf(service.getSystemService(TelephonyManager.class));
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The same player is resumed, not rebuilt.
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

        // The station's third link is empty, so a failing stream ends the search, with no stop.
        ShadowMediaPlayer failed = player[0];
        failed.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        recorder.await("noStream", deadThenPlaylist);
        // The failed player is released to END.
        assertEquals(ShadowMediaPlayer.State.END, failed.getState());
    }

    @Test
    public void radioServiceStoppedWhileALinkIsLookedUpStaysStopped() {
        PausedExecutorService lookups = new PausedExecutorService();
        // Lookups are queued, not run, so stopRadio comes before any lookup completes.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        service.playRadio(deadThenPlaylist);
        service.stopRadio();
        lookups.runAll();
        // Delivers the finished lookups' results on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // A stop made before the lookup finished still holds after the lookup's result arrives.
        assertNull(service.getCurrentPlayingStation());
    }

    @Test
    public void aacRadioServicePlaysThroughTheDecoder() throws Exception {
        AACRadioService service = Robolectric.buildService(AACRadioService.class).create().get();
        service.setCallbackListener(recorder);
        triesEachLinkAndStops(service::playRadio, service::stopRadio);
    }

    @Test
    public void aacRadioServiceStopsForACall() throws Exception {
        AACRadioService service = Robolectric.buildService(AACRadioService.class).create().get();
        service.setCallbackListener(recorder);
        service.playRadio(deadThenPlaylist);
        recorder.await("prepared", deadThenPlaylist);
        shadowOf(service.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Here a ringing call stops playback and reports the stop, where RadioService only pauses.
        recorder.await("stop", deadThenPlaylist);
        assertFalse(service.isMusicPlaying());
    }

    @Test
    public void mergedPlayerServiceFallsBackToTheDecoder() throws Exception {
        // The stream is not one MediaPlayer knows, so MergedPlayer hands it to the AAC player. A
        // MediaPlayer called in a wrong state reports an error, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        MergedPlayerService service = Robolectric.buildService(MergedPlayerService.class).create().get();
        service.setCallbackListener(recorder);
        triesEachLinkAndStops(service::playRadio, service::stopRadio);
    }

    @Test
    public void mergedPlayerServicePlaysTheLastStationTappedAndReleasesItsPlayer() throws Exception {
        // Both links hit the /stream handler, because a query string is not part of the path
        // HttpServer matches. The differing URLs make them two separate data sources.
        Station first = new Gson().fromJson(server.stationJson("3", "/stream?first"), Station.class);
        Station last = new Gson().fromJson(server.stationJson("4", "/stream?last"), Station.class);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/stream?first")), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/stream?last")), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            player[0] = shadow;
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        MergedPlayerService service = Robolectric.buildService(MergedPlayerService.class).create().get();
        service.setCallbackListener(recorder);
        // The second tap comes before the first station's link is looked up.
        service.playRadio(first);
        service.playRadio(last);
        lookups.runAll();
        recorder.await("prepared", last);
        // The player holds the later station's stream, so the earlier lookup did not take over.
        assertEquals(DataSource.toDataSource(server.url("/stream?last")), player[0].getDataSource());

        service.stopRadio();
        // stopRadio releases the player as well as stopping it.
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    }

    /**
     * The dead station has to end in noStream. The next station skips its 404 link, plays the
     * playlist and reports prepared, and stopRadio then reports stop for it.
     */
    private void triesEachLinkAndStops(Consumer<Station> playRadio, Runnable stopRadio) throws InterruptedException {
        playRadio.accept(dead);
        recorder.await("noStream", dead);
        playRadio.accept(deadThenPlaylist);
        recorder.await("prepared", deadThenPlaylist);
        stopRadio.run();
        recorder.await("stop", deadThenPlaylist);
    }

    private static class Recorder implements RadioService.MediaPlayerCallbacks, AACRadioService.MediaPlayerCallbacks,
            MergedPlayerService.MediaPlayerCallbacks {
        /**
         * These fields are volatile, so a write from any thread is seen by the polling loop. await
         * then checks that it was the main thread.
         */
        private volatile String event;
        private volatile Station station;
        private volatile Thread thread;

        @Override
        public void onPrepared(Station aStation) {
            record("prepared", aStation);
        }

        @Override
        public void onNoStreamFound(Station aStation) {
            record("noStream", aStation);
        }

        @Override
        public void onStop(Station aStation, boolean isNetworkError) {
            record("stop", aStation);
        }

        private void record(String event, Station aStation) {
            station = aStation;
            thread = Thread.currentThread();
            // event is written last, so by the time await sees it, station and thread are already
            // set.
            this.event = event;
        }

        void await(String expected, Station expectedStation) throws InterruptedException {
            Host.waitFor(() -> expected.equals(event));
            // assertSame requires the callback to pass back the Station object that was given to
            // playRadio.
            assertSame(expectedStation, station);
            assertSame(Looper.getMainLooper().getThread(), thread);
        }
    }
}
