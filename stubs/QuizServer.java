// Stand-in for the quiz server http://quizserver.example/, which this machine cannot reach (JDK only).
// The app reaches it through the JVM proxy settings http.proxyHost=127.0.0.1, http.proxyPort=<port>.
// GET /cR93ZP serves the quiz from quiz.json, GET /pics/<file> the pictures that the quiz names, and
// GET /sendgridmail.php?app=&from=&msg= appends the mail to mail.log, prints it and answers with a
// JSON object. Start it from the project's root: java stubs/QuizServer.java [port] (default 8080).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class QuizServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, Paths.get("stubs"), Paths.get("stubs", "mail.log"));
        System.out.println("Quiz server stand-in on 127.0.0.1:" + port);
    }

    public static HttpServer start(int port, Path dir, Path mailLog) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = dir.resolve(path.substring(1));
            if (path.equals("/cR93ZP")) {
                reply(exchange, 200, "application/json", Files.readAllBytes(dir.resolve("quiz.json")));
            } else if (path.matches("/pics/[\\w.-]+") && Files.isRegularFile(file)) {
                reply(exchange, 200, "image/png", Files.readAllBytes(file));
            } else if (path.equals("/sendgridmail.php")) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                String mail = "app=" + query.get("app") + " from=" + query.get("from") + " msg=" + query.get("msg");
                Files.write(mailLog, (mail + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                System.out.println("Mail: " + mail);
                reply(exchange, 200, "application/json", "{\"sent\":true}".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
