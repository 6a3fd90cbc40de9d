// Small working replacement for the jplaylistparser library, which no registry here serves:
// thrown when a stream is no playlist that the parser reads.
package net.sourceforge.jplaylistparser.exception;

public class JPlaylistParserException extends Exception {

	public JPlaylistParserException(String message) {
		super(message);
	}
}
