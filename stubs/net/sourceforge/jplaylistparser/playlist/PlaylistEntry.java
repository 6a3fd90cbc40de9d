// Small working replacement for the jplaylistparser library, which no registry here serves:
// one entry of a playlist, its fields ("uri", "track") by name.
package net.sourceforge.jplaylistparser.playlist;

import java.util.HashMap;
import java.util.Map;

public class PlaylistEntry {

	private final Map<String, String> fields = new HashMap<>();

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public String get(String key) {
		return fields.get(key);
	}
}
