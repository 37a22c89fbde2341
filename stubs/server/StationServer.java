/*
 * Stand-in for the radio station's own server, which cannot be had here. It serves what the app
 * asks of the station's server, from files beside it in stubs/:
 *   GET  /stations/{stationNumber}           the station's data (stubs/stations/{stationNumber}.json)
 *   POST /stations/{stationNumber}/requests  a listener's request: printed, answered 200
 *   GET  /stream                             an endless MP3 stream of silent frames, with ICY
 *                                            metadata (StreamTitle) when asked with Icy-MetaData: 1
 *   GET  /podcast.xml                        the station's podcast feed (stubs/podcast.xml)
 * "{{server}}" in a served file stands for this server's address as the client named it.
 * Start (from the project's folder): java stubs/server/StationServer.java [port, default 8080]
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StationServer implements Closeable {
    static final int META_INT = 8192;
    static final int FRAME_BYTES = 417; // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz

    private final ServerSocket socket;
    private final Path root;
    /** The bodies of the requests received, oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile String streamTitle = "Sample Artist - Sample Song";

    public StationServer(int port, Path root) throws IOException {
        this.root = root;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "station-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread worker = new Thread(() -> serve(client), "station-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String method = requestLine[0];
            String path = requestLine.length > 1 ? requestLine[1].split("\\?")[0] : "/";
            String server = "http://" + headers.getOrDefault("host", "localhost:" + getPort());
            String[] parts = path.split("/");

            if (method.equals("GET") && path.equals("/stream")) {
                stream(out, "1".equals(headers.get("icy-metadata")));
            } else if (method.equals("GET") && path.equals("/podcast.xml")) {
                sendFile(out, root.resolve("podcast.xml"), "application/rss+xml", server);
            } else if (method.equals("GET") && parts.length == 3 && parts[1].equals("stations")) {
                sendFile(out, root.resolve("stations").resolve(parts[2] + ".json"), "application/json", server);
            } else if (method.equals("POST") && parts.length == 4 && parts[1].equals("stations") && parts[3].equals("requests")) {
                String request = new String(body, StandardCharsets.UTF_8);
                System.out.println("Request for station " + parts[2] + ": " + request);
                requests.add(request);
                send(out, "200 OK", "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException gone) {
            // the client went away or sent something this stand-in does not read
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) if (b != '\r') line.write(b);
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
            + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    private static void sendFile(OutputStream out, Path file, String type, String server) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String text = Files.readString(file).replace("{{server}}", server);
        send(out, "200 OK", type, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Silent MP3 frames until the client goes away, with a StreamTitle block every META_INT bytes. */
    private void stream(OutputStream out, boolean icy) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n"
            + (icy ? "icy-metaint: " + META_INT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        byte[] frame = new byte[FRAME_BYTES];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x64;
        int untilMeta = META_INT;
        while (true) {
            for (int off = 0; off < frame.length; ) {
                int n = icy ? Math.min(untilMeta, frame.length - off) : frame.length - off;
                out.write(frame, off, n);
                off += n;
                untilMeta -= n;
                if (icy && untilMeta == 0) {
                    out.write(metadata(streamTitle));
                    untilMeta = META_INT;
                }
            }
        }
    }

    private static byte[] metadata(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] meta = new byte[1 + blocks * 16];
        meta[0] = (byte) blocks;
        System.arraycopy(text, 0, meta, 1, text.length);
        return meta;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new StationServer(port, Paths.get("stubs"));
        System.out.println("Station server stand-in on http://localhost:" + port);
        Thread.currentThread().join();
    }
}
