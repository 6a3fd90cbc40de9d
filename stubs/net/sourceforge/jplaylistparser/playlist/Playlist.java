// Small working replacement for the jplaylistparser library, which no registry here serves:
// the entries of a playlist, in order.
package net.sourceforge.jplaylistparser.playlist;

import java.util.ArrayList;
import java.util.List;

public class Playlist {

	private final List<PlaylistEntry> entries = new ArrayList<>();

	public void add(PlaylistEntry entry) {
		entries.add(entry);
	}

	public List<PlaylistEntry> getPlaylistEntries() {
		return entries;
	}
}
