// Stand-in for the banner server (not reachable here): a small HTTP server on 127.0.0.1 that answers
// GET /ads/banner1.1.php?user=N with the JSON banner list read from a data file, read anew on each
// request, and GET /img/NAME with the file NAME from the folder img beside the data file (the icons
// and pages that the banners name). Runs point the app at it with the system property
// banner.base.url = getBaseUrl().
package banner.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BannerServer {

    public static final String PATH = "/ads/banner1.1.php";
    private static final String IMAGES = "/img/";

    private final HttpServer server;

    private BannerServer(HttpServer server) {
        this.server = server;
    }

    /** Serves the JSON in dataFile and the images beside it on 127.0.0.1:port (0 picks a free port). */
    public static BannerServer start(final String dataFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"GET".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath()))
                    send(exchange, null, null);
                else
                    send(exchange, "application/json; charset=utf-8", Files.readAllBytes(Paths.get(dataFile)));
            }
        });
        final Path images = Paths.get(dataFile).toAbsolutePath().resolveSibling("img");
        server.createContext(IMAGES, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring(IMAGES.length());
                Path image = images.resolve(name);
                if (!"GET".equals(exchange.getRequestMethod()) || name.contains("/") || !Files.isRegularFile(image))
                    send(exchange, null, null);
                else
                    send(exchange, URLConnection.guessContentTypeFromName(name), Files.readAllBytes(image));
            }
        });
        server.start();
        return new BannerServer(server);
    }

    /** Answers 200 with the body, or 404 with none when body is null. */
    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        if (contentType != null)
            exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null)
                out.write(body);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base url for banner.base.url, ending with '/'. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Usage: BannerServer DATA_FILE [PORT] */
    public static void main(String[] args) throws IOException {
        BannerServer s = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("banner server: " + s.getBaseUrl());
    }
}
