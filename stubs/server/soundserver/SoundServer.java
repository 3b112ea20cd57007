/*
 * Stand-in for the remote hosts that the app reaches: the podcast host (RSS feed), the sound-file
 * host (files that the cache service downloads and the playback service streams) and the live-stream
 * host (a SHOUTcast-style stream with its "7.html" status page). Every reply is made from the files
 * of one folder and from the server's own counters.
 *
 * Run: java stubs/server/soundserver/SoundServer.java [port] [folder]
 * (defaults 8765 and stubs/server/sounds; system properties soundserver.port, soundserver.folder,
 * soundserver.online, soundserver.stream and soundserver.maxListeners are read too).
 */
package soundserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Serves /sounds/&lt;name&gt;, /feed.xml, /stream and /7.html on 127.0.0.1. */
public class SoundServer {
    private final int port;
    private final File folder;
    /**
     * Only reported on the status page; stream never turns a listener away, so more than this many
     * clients can connect, unlike a SHOUTcast server, which refuses listeners once it is full.
     */
    private final int maxListeners = Integer.getInteger("soundserver.maxListeners", 32);
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private volatile boolean online = Boolean.parseBoolean(System.getProperty("soundserver.online", "true"));
    private int currentListeners;
    private int peakListeners;
    private HttpServer server;
    private ExecutorService pool;

    private SoundServer(int port, File folder) {
        this.port = port;
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("soundserver.port", 8765);
        String folder = args.length > 1 ? args[1] : System.getProperty("soundserver.folder", "stubs/server/sounds");
        start(port, new File(folder));
        System.out.println("SoundServer on http://127.0.0.1:" + port + "/ serving " + folder);
    }

    /** Starts a server on 127.0.0.1:port that serves the sound files of folder. */
    public static SoundServer start(int port, File folder) throws IOException {
        SoundServer s = new SoundServer(port, folder);
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.createContext("/sounds/", s::sound);
        s.server.createContext("/feed.xml", s::feed);
        s.server.createContext("/stream", s::stream);
        s.server.createContext("/7.html", s::status);
        s.pool = Executors.newCachedThreadPool();
        s.server.setExecutor(s.pool);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Switches the live stream on or off; while off /stream answers 503. */
    public void setStreamOnline(boolean online) {
        this.online = online;
    }

    private void sound(HttpExchange ex) throws IOException {
        File file = new File(folder, ex.getRequestURI().getPath().substring("/sounds/".length()));
        if (!file.isFile() || !file.getParentFile().equals(folder)) {
            send(ex, 404, "text/plain", "No such sound: " + file.getName());
            return;
        }
        ex.getResponseHeaders().set("Content-Type", mimeType(file));
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void feed(HttpExchange ex) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("<title>Sound server podcast</title>\n")
                .append("<link>http://127.0.0.1:").append(port).append("/</link>\n")
                .append("<description>").append(escape("Sounds of folder " + folder.getName())).append("</description>\n");
        for (File file : soundFiles()) {
            String url = "http://127.0.0.1:" + port + "/sounds/" + file.getName();
            xml.append("<item>\n<title>").append(escape(title(file))).append("</title>\n")
                    .append("<description>").append(escape(file.getName() + ", " + file.length() + " bytes"))
                    .append("</description>\n")
                    .append("<enclosure url=\"").append(escape(url)).append("\" length=\"").append(file.length())
                    .append("\" type=\"").append(mimeType(file)).append("\"/>\n")
                    .append("<guid>").append(escape(url)).append("</guid>\n</item>\n");
        }
        send(ex, 200, "application/rss+xml", xml.append("</channel>\n</rss>\n").toString());
    }

    /** Sends the streamed sound's bytes over and over, paced at its bitrate, until the client hangs up. */
    private void stream(HttpExchange ex) throws IOException {
        File file = streamedFile();
        if (!online || file == null) {
            send(ex, 503, "text/plain", "Stream offline");
            return;
        }
        byte[] sound = Files.readAllBytes(file.toPath());
        long pauseMillis = sound.length * 8L / Math.max(1, bitrate(file));
        uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
        }
        ex.getResponseHeaders().set("Content-Type", mimeType(file));
        try (OutputStream out = ex.getResponseBody()) {
            // Replies with a plain HTTP 200 and only a Content-Type header, unlike a SHOUTcast v1
            // server, which answers ICY 200 OK with icy- headers such as icy-name and icy-br.
            ex.sendResponseHeaders(200, 0);
            while (online) {
                out.write(sound);
                out.flush();
                Thread.sleep(pauseMillis);
            }
        } catch (IOException | InterruptedException hungUp) {
            // the client hung up or the server stopped
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            ex.close();
        }
    }

    /** SHOUTcast v1 status page: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE. */
    private void status(HttpExchange ex) throws IOException {
        File file = streamedFile();
        String line;
        synchronized (this) {
            // The title field is the streamed file's name without extension and never changes
            // while it plays, whereas a SHOUTcast server reports the song title its source sends.
            line = currentListeners + "," + (online ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
                    + uniqueListeners.size() + "," + (file == null ? 0 : bitrate(file)) + ","
                    + (file == null ? "" : title(file));
        }
        send(ex, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    private File[] soundFiles() {
        File[] files = folder.listFiles(File::isFile);
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }

    /** The file named by soundserver.stream, else the first file by name; null when there is none. */
    private File streamedFile() {
        String name = System.getProperty("soundserver.stream");
        if (name != null) {
            return new File(folder, name).isFile() ? new File(folder, name) : null;
        }
        File[] files = soundFiles();
        return files.length > 0 ? files[0] : null;
    }

    /** kbps: for WAV the header's byte rate * 8 / 1000, else the file length taken as one second of sound. */
    private static int bitrate(File file) throws IOException {
        byte[] b = Files.readAllBytes(file.toPath());
        if (b.length >= 32 && new String(b, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                && new String(b, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
            long byteRate = (b[28] & 0xFF) | (b[29] & 0xFF) << 8 | (b[30] & 0xFF) << 16 | (long) (b[31] & 0xFF) << 24;
            return (int) (byteRate * 8 / 1000);
        }
        return (int) (b.length * 8L / 1000);
    }

    private static String title(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String mimeType(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".ogg")) {
            return "audio/ogg";
        }
        return "application/octet-stream";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
