/*
 * Stand-in, not part of the app: a small local HTTP server standing in for the outside servers the app
 * talks to (a podcast host, a host of audio files and a SHOUTcast v1 radio). It serves
 *   /podcast.xml      an RSS 2.0 podcast feed whose items point at /audio/<name>.wav
 *   /audio/<name>.wav a WAV file generated from its name (a short tone)
 *   /image.png        the feed's image (a generated solid square)
 *   /live             a live stream: endless WAV audio, sent at its own pace, with icy-* headers
 *   /7.html           the SHOUTcast v1 status page, computed from the server's own state
 * on http://localhost:8794 (port: first argument, or system property standin.port).
 */
package com.mivorio.dev794332.app951614.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class StandInServer {
    public static final int DEFAULT_PORT = 8794;
    static final String[] EPISODES = {"sunrise", "midday", "sunset"};
    static final String[] LIVE_SHOWS = {"Morning tones", "Afternoon hum", "Night drone"};
    static final int RATE = 8000;           // 8 kHz, 16-bit mono PCM: 128 kbit/s
    static final int BITRATE = RATE * 16 / 1000;
    static final int MAX_LISTENERS = 32;
    static final int SECONDS = 3;           // length of each episode
    static final long SHOW_MILLIS = 60000;  // the live stream changes show every minute

    private HttpServer server;
    private int port;
    private long startedAt;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", DEFAULT_PORT);
        int bound = new StandInServer().start(port);
        System.out.println("Stand-in server on http://localhost:" + bound);
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Starts serving on the port (0 picks a free one) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        startedAt = System.currentTimeMillis();
        server.start();
        this.port = server.getAddress().getPort();
        return this.port;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            ((ExecutorService) server.getExecutor()).shutdownNow();
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://localhost:" + port;
        try {
            if (path.equals("/podcast.xml")) {
                send(exchange, 200, "application/rss+xml", feed(base).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/audio/[\\w-]+\\.wav")) {
                send(exchange, 200, "audio/wav", wav(path.substring(7, path.length() - 4)));
            } else if (path.equals("/image.png")) {
                BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
                Graphics graphics = image.getGraphics();
                graphics.setColor(new Color(0x3F51B5));
                graphics.fillRect(0, 0, 96, 96);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
            } else if (path.equals("/live")) {
                live(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private String feed(String base) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n"
                + "<title>Stand-in tones</title>\n<link>" + base + "/</link>\n"
                + "<description>A day of tones, one per episode</description>\n"
                + "<itunes:author>Stand-in server</itunes:author>\n<author>Stand-in server</author>\n"
                + "<image><url>" + base + "/image.png</url><title>Stand-in tones</title><link>" + base + "/</link></image>\n"
                + "<itunes:image href=\"" + base + "/image.png\"/>\n");
        for (String name : EPISODES) {
            xml.append("<item><title>Tone at ").append(name).append("</title>")
                    .append("<description>The ").append(name).append(" tone</description>")
                    .append("<enclosure url=\"").append(base).append("/audio/").append(name)
                    .append(".wav\" length=\"").append(44 + 2 * SECONDS * RATE).append("\" type=\"audio/wav\"/></item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    /** The 44-byte header of a 16-bit mono PCM WAV file holding dataSize bytes of samples. */
    static byte[] wavHeader(int dataSize) {
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(2 * RATE).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize).array();
    }

    /** count samples, from sample first on, of a sine tone whose pitch comes from the name. */
    static byte[] tone(String name, long first, int count) {
        double hz = 220 * Math.pow(2, Math.floorMod(name.hashCode(), 24) / 12.0);
        ByteBuffer samples = ByteBuffer.allocate(2 * count).order(ByteOrder.LITTLE_ENDIAN);
        for (long i = first; i < first + count; i++) {
            samples.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / RATE)));
        }
        return samples.array();
    }

    private static byte[] wav(String name) {
        return ByteBuffer.allocate(44 + 2 * SECONDS * RATE).put(wavHeader(2 * SECONDS * RATE))
                .put(tone(name, 0, SECONDS * RATE)).array();
    }

    private String currentShow() {
        return LIVE_SHOWS[(int) ((System.currentTimeMillis() - startedAt) / SHOW_MILLIS % LIVE_SHOWS.length)];
    }

    private void live(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            // No icy-metaint is sent and no metadata is interleaved, even when the client asks
            // with Icy-MetaData: 1. A SHOUTcast server would then insert the stream title every
            // icy-metaint bytes.
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Stand-in radio");
            exchange.getResponseHeaders().set("icy-genre", "Tones");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.getResponseHeaders().set("icy-pub", "0");
            // The answer uses an HTTP/1.1 status line and, because the length is 0, chunked
            // transfer encoding. A SHOUTcast v1 server instead answers with ICY 200 OK and sends
            // the raw stream unchunked.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(Integer.MAX_VALUE - 44));
            for (long sample = 0; ; sample += RATE / 10) {   // a tenth of a second of the show's tone, in real time
                out.write(tone(currentShow(), sample, RATE / 10));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener hung up, or the server stops
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private synchronized String status() {
        // The second field, the stream status, is always 1 here. SHOUTcast reports 0 when no
        // source is connected.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE + "," + currentShow() + "</body></html>";
    }
}
