package com.welbeto.nigarianradio;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * A local stream server for the tests: /page is HTML, /list.pls a PLS playlist of /stream, /stream
 * an MP3 stream, /aac an AAC stream, and any other path (/dead) answers 404.
 */
public class StreamServer implements Closeable {

    private final HttpServer server;

    public StreamServer() throws IOException {
        // Port 0 takes any free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool serves overlapping requests, such as a lookup and a player's read, side by side.
        server.setExecutor(Executors.newCachedThreadPool());
        serve("/page", "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8));
        serve("/list.pls", "audio/x-scpls", ("[playlist]\nFile1=" + url("/stream") + "\nNumberOfEntries=1\n").getBytes(StandardCharsets.UTF_8));
        // 32 KiB of zero bytes; what sorts these paths is their Content-Type.
        serve("/stream", "audio/mpeg", new byte[32 * 1024]);
        serve("/aac", "audio/aacp", new byte[32 * 1024]);
        server.start();
    }

    private void serve(String path, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The length is known up front, so Content-Length is sent. A length of 0 would mean
            // chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A station's JSON whose links are these paths here, percent-encoded as in the station data.
     */
    public String stationJson(String id, String... paths) throws UnsupportedEncodingException {
        StringBuilder json = new StringBuilder("{\"id\": \"" + id + "\", \"title\": \"Local " + id + "\"");
        for (int i = 0; i < paths.length; i++) {
            json.append(", \"link").append(i + 1).append("\": \"").append(URLEncoder.encode(url(paths[i]), "UTF-8")).append('"');
        }
        return json.append('}').toString();
    }

    @Override
    public void close() {
        // Stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
