package ru.yandex.tileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the outside tile server, for tests and the example: serves the file at the
 * request path under its folder (map and service tiles at {requestName}/{z}/{x}/{y}[@2x], traffic
 * info at jams/info), 404 where there is none. Binds 127.0.0.1 at a free port and counts the
 * requests per path.
 */
public class TileServer {

    private final File dir;
    private final Map requests = new HashMap();
    private HttpServer server;

    public TileServer(File dir) {
        this.dir = dir;
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public synchronized String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public File getDir() {
        return dir;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Requests seen for a path such as "/map/2/1/1".
     */
    public int requests(String path) {
        synchronized (requests) {
            Integer n = (Integer) requests.get(path);
            return n == null ? 0 : n.intValue();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            synchronized (requests) {
                requests.put(path, Integer.valueOf(requests(path) + 1));
            }
            File file = new File(dir, path).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = read(file);
            // A length of 0 would mean a chunked body; -1 sends none.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private static byte[] read(File file) throws IOException {
        byte[] body = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int off = 0;
            int n;
            while (off < body.length && (n = in.read(body, off, body.length - off)) != -1) {
                off += n;
            }
        } finally {
            in.close();
        }
        return body;
    }
}
