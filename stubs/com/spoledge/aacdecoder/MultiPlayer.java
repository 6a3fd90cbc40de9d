// Stand-in for the aacdecoder library, which no registry here serves: the player for AAC and MP3
// streams, which the stand-in reads alike.
package com.spoledge.aacdecoder;

public class MultiPlayer extends AACPlayer {

	public MultiPlayer(PlayerCallback playerCallback) {
		super(playerCallback);
	}
}
