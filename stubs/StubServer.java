/*
 * STAND-IN for the two servers the app talks to, on 127.0.0.1 (run: java stubs/StubServer.java <port>):
 * - the opening book: /cdb.php?action=querybest&board=<FEN> answers "move:<uci>" from stubs/book.txt
 *   (position, the FEN's first four fields, then the move), else "unknown";
 * - the activation service, a licence server: /activate/<code>/<device> and /check/<code>/<device>
 *   always refuse, with status 403 and a JSON ReqResult whose message the app shows.
 * Each request is printed on its own line, so a run can see what the app asked.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class StubServer {
    public static void main(String[] args) throws IOException {
        Map<String, String> book = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/book.txt"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 5 && !line.startsWith("#")) {
                book.put(String.join(" ", fields[0], fields[1], fields[2], fields[3]), fields[4]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/cdb.php", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String[] fen = query.getOrDefault("board", "").split(" ");
            String move = "querybest".equals(query.get("action")) && fen.length >= 4
                    ? book.get(String.join(" ", fen[0], fen[1], fen[2], fen[3])) : null;
            reply(exchange, 200, move != null ? "move:" + move : "unknown");
        });
        server.createContext("/", exchange -> reply(exchange, 403,
                "{\"code\":403,\"status\":\"refused\",\"message\":\"激活码无效，请联系客服\",\"data\":null}"));
        server.start();
        System.out.println("listening on 127.0.0.1:" + args[0]);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
