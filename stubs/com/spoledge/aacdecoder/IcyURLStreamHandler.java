// Stand-in for the aacdecoder library, which no registry here serves: opens icy:// URLs over http.
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class IcyURLStreamHandler extends URLStreamHandler {

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
	}
}
