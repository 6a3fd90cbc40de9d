/*
 * Sends each StreamServer path through DetermineActionTask and checks the action and playlist it
 * reports. HTML gives browse with no playlist. The PLS file gives play with its parsed entries.
 * The AAC stream gives the AAC action with a one-entry playlist of its own URL. A 404 gives
 * undetermined with no playlist.
 */
package com.welbeto.nigarianradio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welbeto.nigarianradio.Host;
import com.welbeto.nigarianradio.StreamServer;

import net.sourceforge.jplaylistparser.playlist.Playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetermineActionTaskTest {

    private String action;
    private Playlist playlist;

    @Test
    public void sortsEachUrlByItsContentType() throws Exception {
        try (StreamServer server = new StreamServer()) {
            determine(server.url("/page"));
            assertEquals(DetermineActionTask.URL_ACTION_BROWSE, action);
            assertNull(playlist);

            determine(server.url("/list.pls"));
            assertEquals(DetermineActionTask.URL_ACTION_PLAY, action);
            assertEquals(1, playlist.getPlaylistEntries().size());
            // Entries are maps, and the stream address is under the "uri" key.
            assertEquals(server.url("/stream"), playlist.getPlaylistEntries().get(0).get("uri"));

            determine(server.url("/aac"));
            assertEquals(DetermineActionTask.URL_ACTION_AAC, action);
            assertEquals(server.url("/aac"), playlist.getPlaylistEntries().get(0).get("uri"));

            determine(server.url("/dead"));
            assertEquals(DetermineActionTask.URL_ACTION_UNDETERMINED, action);
            assertNull(playlist);
        }
    }

    private void determine(String url) throws InterruptedException {
        // action is cleared so that waitFor sees only this task's callback.
        action = null;
        new DetermineActionTask(RuntimeEnvironment.getApplication(), url, (immediateAction, taskUrl, taskPlaylist) -> {
            playlist = taskPlaylist;
            action = immediateAction;
        }).execute();
        Host.waitFor(() -> action != null);
    }
}
