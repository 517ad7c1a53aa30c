/*
 * Stand-in for the podcast's feed host, which can't be had here: a small HTTP server on 127.0.0.1 that serves the
 * folder site/ beside this file (the feed, its episode files and a SHOUTcast-style status page, 7.html). The feed
 * URL in the app's arrays names a placeholder host; start() points Java's http.proxyHost / http.proxyPort at this
 * server, so every plain-http request reaches it and is answered by its path.
 */
package feedhost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class FeedServer {
    private static HttpServer server;

    private FeedServer() {
    }

    /**
     * Starts the server once per JVM over the given folder and sends plain-http traffic to it.
     */
    public static synchronized void start(final File folder) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final File file = new File(folder, exchange.getRequestURI().getPath());
            final boolean found = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath());
            final byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", found ? contentType(file.getName()) : "text/plain");
            final boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(found ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND, head ? -1 : body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static String contentType(final String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }
}
