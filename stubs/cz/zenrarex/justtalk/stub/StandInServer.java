package cz.zenrarex.justtalk.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for the app's backend API server, which cannot be had here. It speaks the protocol of
 * the app: every request is a multipart POST to "/" with a `method` field, every reply the JSON
 * envelope {"status","message","data"}; GET /data/... serves the files that uploads stored. State
 * is kept in memory for the life of the server, files under a folder of its own.
 */
public class StandInServer {
    /** initialData, login and register answer notCompatible when the request's version is lower. */
    public volatile int minVersion = 0;
    /** What errorReport received: android, device, message, username. */
    public final List<Map<String, String>> errorReports = new CopyOnWriteArrayList<>();
    /** What playVoice received: code, time, username. */
    public final List<Map<String, String>> plays = new CopyOnWriteArrayList<>();

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final HttpServer server;
    private final Path filesDir;
    private final boolean ownFolder;
    private final Methods methods = new Methods(this);
    private final Gson gson = new Gson();
    private ExecutorService pool;

    /** port 0 takes a free port; filesDir null takes a new temporary folder. */
    public StandInServer(int port, Path filesDir) {
        try {
            ownFolder = filesDir == null;
            this.filesDir = (filesDir != null ? filesDir : Files.createTempDirectory("standin-server")).toAbsolutePath().normalize();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
    }

    public void start() {
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
    }

    public void stop() {
        server.stop(0);
        if (pool != null) pool.shutdownNow();
        if (ownFolder) { // the temporary folder goes with the server
            try (Stream<Path> paths = Files.walk(filesDir)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The push token that refreshToken stored for the user (the push service's side), or null. */
    public String token(String username) {
        return methods.token(username);
    }

    /** The folder that holds data/... */
    public Path getFilesDir() {
        return filesDir;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String verb = exchange.getRequestMethod();
            if ((verb.equals("GET") || verb.equals("HEAD")) && path.startsWith("/data/")) {
                serveFile(exchange, path);
            } else if (verb.equals("POST")) {
                byte[] body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = in.readAllBytes();
                }
                Methods.Reply reply;
                try {
                    reply = methods.call(Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                } catch (IllegalArgumentException e) {
                    reply = new Methods.Reply(false, "invalidRequest", Map.of());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply = new Methods.Reply(false, "unknownError", Map.of());
                }
                byte[] json = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, json.length);
                exchange.getResponseBody().write(json);
            } else {
                exchange.sendResponseHeaders(verb.equals("GET") ? 404 : 405, -1);
            }
        }
    }

    /** A stored file, whole or the byte range asked for; 404 when missing. */
    private void serveFile(HttpExchange exchange, String path) throws IOException {
        Path file = filesDir.resolve(path.substring(1)).normalize();
        if (!file.startsWith(filesDir.resolve("data")) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        String type = name.endsWith(".m4a") ? "audio/mp4" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".gif") ? "image/gif"
                : name.endsWith(".webp") ? "image/webp" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int from = 0, to = bytes.length - 1, status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) { // last n bytes
                from = Math.max(0, bytes.length - Integer.parseInt(m.group(2)));
            } else {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        int length = to - from + 1;
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : length == 0 ? -1 : length);
        if (!head && length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes, from, length);
            }
        }
    }

    /** Starts the server on port args[0] (default 8080) with files in folder args[1] (optional). */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer server = new StandInServer(port, args.length > 1 ? Path.of(args[1]) : null);
        server.start();
        System.out.println("Stand-in API server at " + server.getUrl() + " (files in " + server.getFilesDir() + ")");
        Thread.currentThread().join();
    }
}
