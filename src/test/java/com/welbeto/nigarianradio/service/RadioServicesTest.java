package com.welbeto.nigarianradio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.util.function.Consumer;

/**
 * Each service, as a client that binds it sees it: links tried in turn, the first that plays
 * reported, none that plays reported, and a stop reported.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioServicesTest {

    private StreamServer server;
    private Station deadThenPlaylist;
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
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/stream")), new ShadowMediaPlayer.MediaInfo(60000, 0));
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        service.setCallbackListener(recorder);
        triesEachLinkAndStops(service::playRadio, service::stopRadio);
    }

    @Test
    public void radioServicePausesForACallAndMovesOnWhenItsStreamFails() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/stream")), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        service.setCallbackListener(recorder);
        service.playRadio(deadThenPlaylist);
        recorder.await("prepared", deadThenPlaylist);

        ShadowTelephonyManager telephony = shadowOf(service.getSystemService(TelephonyManager.class));
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

        // The station's third link is empty, so a failing stream ends the search, with no stop.
        player[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        recorder.await("noStream", deadThenPlaylist);
    }

    @Test
    public void aacRadioServicePlaysThroughTheDecoder() throws Exception {
        AACRadioService service = Robolectric.buildService(AACRadioService.class).create().get();
        service.setCallbackListener(recorder);
        triesEachLinkAndStops(service::playRadio, service::stopRadio);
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
        private volatile String event;
        private volatile Station station;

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
            this.event = event;
        }

        void await(String expected, Station expectedStation) throws InterruptedException {
            Host.waitFor(() -> expected.equals(event));
            assertSame(expectedStation, station);
        }
    }
}
