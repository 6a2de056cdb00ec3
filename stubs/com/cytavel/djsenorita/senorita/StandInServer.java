package com.cytavel.djsenorita.senorita;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's remote audio server (not the real one), on this machine's loopback: it
 * serves the files below a folder with their lengths and content types (an HTML error page for a
 * missing file), and an endless live stream at /live with its Shoutcast-style status at /7.html.
 */
public class StandInServer {

    /** One MPEG audio frame of silence, 128 kbit/s at 44.1 kHz: 16000 bytes a second. */
    private static final byte[] SILENT_FRAME = new byte[417];
    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
    }

    private static final int MAX_LISTENERS = 32;
    /** What the live stream plays. */
    private static final String STREAM_TITLE = "Live Silence";

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile boolean running = true;
    /** The live stream's listeners now, at most at once, and ever. */
    private int listeners;
    private int peakListeners;
    private int totalListeners;

    /** Starts serving root on the given port; 0 takes a free one. */
    public StandInServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/live", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address of a path on this server, such as "/track.mp3". */
    public String url(String path) {
        return "http://localhost:" + getPort() + path;
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            byte[] page = ("<html><body><h1>404 Not Found</h1>" + exchange.getRequestURI().getPath()
                    + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(404, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/wav";
            case "m3u": return "audio/x-mpegurl";
            case "pls": return "audio/x-scpls";
            case "json": return "application/json";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }

    /**
     * The live stream's status as Shoutcast gives it: listeners, status, peak, max and unique
     * listeners, bitrate in kbit/s and the song title.
     */
    private void serveStatus(HttpExchange exchange) throws IOException {
        String status;
        synchronized (this) {
            // The status field is always 1, the bitrate always 128 and the title never changes
            // here, while a real Shoutcast server reports its own stream's values.
            status = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + totalListeners + ",128," + STREAM_TITLE;
        }
        byte[] page = ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    /** Silence in real time, until the listener leaves or the server stops. */
    private void serveStream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        synchronized (this) {
            // No listener is ever refused here, even past MAX_LISTENERS, while a Shoutcast server
            // turns listeners away once its maximum is reached.
            listeners++;
            totalListeners++;
            peakListeners = Math.max(peakListeners, listeners);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            while (running) {
                for (int i = 0; i < 4; i++) {
                    out.write(SILENT_FRAME);
                }
                out.flush();
                Thread.sleep(104);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }
}
