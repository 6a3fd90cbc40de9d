// Small working replacement for the jplaylistparser library, which no registry here serves:
// reads M3U (audio/x-mpegurl, audio/mpegurl) and PLS (audio/x-scpls) playlists by their content type.
package net.sourceforge.jplaylistparser.parser;

import net.sourceforge.jplaylistparser.exception.JPlaylistParserException;
import net.sourceforge.jplaylistparser.playlist.Playlist;
import net.sourceforge.jplaylistparser.playlist.PlaylistEntry;

import org.xml.sax.SAXException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class AutoDetectParser {

	/**
	 * Adds each stream of the playlist to the given one, as "uri" and "track" (from 1). Any other
	 * content type throws at once, without reading the body: a live stream never ends.
	 */
	public void parse(String uri, String contentType, InputStream is, Playlist playlist)
			throws IOException, SAXException, JPlaylistParserException {
		boolean isM3U = contentType.contains("mpegurl");
		// Only M3U and PLS here; the real parser also reads ASX and XSPF.
		if (!isM3U && !contentType.contains("x-scpls")) {
			throw new JPlaylistParserException("Not a playlist: " + contentType);
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			String streamUri = null;
			if (isM3U && !line.isEmpty() && !line.startsWith("#")) {
				streamUri = line;
			} else if (!isM3U && line.startsWith("File") && line.contains("=")) {
				streamUri = line.substring(line.indexOf('=') + 1).trim();
			}
			if (streamUri != null) {
				PlaylistEntry entry = new PlaylistEntry();
				entry.set("uri", streamUri);
				entry.set("track", String.valueOf(playlist.getPlaylistEntries().size() + 1));
				playlist.add(entry);
			}
		}
		reader.close();
	}
}
