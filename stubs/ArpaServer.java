// Stand-in for the ARPA field server: answers GET /api/arpa/frame with the JSON frame in FRAME_FILE
// (read at each request), to the right X-Arpa-Key only, and refuses other keys and paths.
// Run: java stubs/ArpaServer.java PORT KEY FRAME_FILE
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ArpaServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[0];
            int code = 404;
            if ("GET".equals(exchange.getRequestMethod()) && "/api/arpa/frame".equals(exchange.getRequestURI().getPath())) {
                code = 401;
                if (args[1].equals(exchange.getRequestHeaders().getFirst("X-Arpa-Key"))) { body = Files.readAllBytes(Path.of(args[2])); code = 200; }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
