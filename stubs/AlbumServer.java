/*
 * Stand-in for the albums API server: java stubs/AlbumServer.java, from the project folder. Serves
 * /albums?page=N from stubs/albums.json (an album a line) and /img/<name>_<W>x.webp from
 * stubs/img/<name>.png on localhost:8765, the app's api_base_url.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class AlbumServer {

    static final int PAGE_SIZE = 3;

    public static void main(String[] args) throws IOException {
        List<String> albums = Files.readAllLines(Path.of("stubs/albums.json"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/albums", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            int from = query.matches("page=\\d{1,6}") ? Integer.parseInt(query.substring(5)) * PAGE_SIZE : 0;
            List<String> page = albums.subList(Math.min(from, albums.size()), Math.min(from + PAGE_SIZE, albums.size()));
            send(exchange, 200, ("{\"albums\":[" + String.join(",", page) + "]}").getBytes("UTF-8"));
        });
        server.createContext("/img/", exchange -> {
            String name = exchange.getRequestURI().getPath().replaceFirst("^/img/(\\w+)_\\d+x\\.webp$", "$1");
            Path file = Path.of("stubs/img", name + ".png");
            boolean found = name.matches("\\w+") && Files.isRegularFile(file);
            send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
        });
        server.start();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
