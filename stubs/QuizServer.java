// Stand-in for the quiz server https://quizserver.example/, which this machine cannot reach (JDK only).
// The app reaches it through the JVM proxy settings https.proxyHost=127.0.0.1, https.proxyPort=<port>:
// the port takes CONNECT and tunnels it to an HTTPS server with the self-signed certificate for
// quizserver.example in quizserver.p12 (password quizserver), which the JVM is to trust through
// javax.net.ssl.trustStore. GET /cR93ZP serves the quiz from quiz.json, GET /pics/<file> the pictures
// that the quiz names, and GET /sendgridmail.php?app=&from=&msg= appends the mail to mail.log, prints
// it and answers with a JSON object. Start it from the project's root: java stubs/QuizServer.java [port]
// (default 8080).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class QuizServer {
    private static final char[] PASSWORD = "quizserver".toCharArray();
    private final ServerSocket proxy;
    private final HttpsServer server;

    private QuizServer(ServerSocket proxy, HttpsServer server) {
        this.proxy = proxy;
        this.server = server;
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, Paths.get("stubs"), Paths.get("stubs", "mail.log"));
        System.out.println("Quiz server stand-in (HTTPS proxy) on 127.0.0.1:" + port);
    }

    public static QuizServer start(int port, Path dir, Path mailLog) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("quizserver.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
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
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
                } catch (IOException closed) {
                    // stop() closed the port.
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return new QuizServer(proxy, server);
    }

    /** Reads the CONNECT request up to its blank line, answers 200 and then copies bytes both ways. */
    private static void tunnel(Socket client, int port) {
        try (client; Socket upstream = new Socket("127.0.0.1", port)) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) return;
            // The host and port that the CONNECT line names are never read: a proxy following the
            // HTTP CONNECT method opens its tunnel to the host the request names, while this stub
            // tunnels every request to its own HTTPS server, whatever host the client asked for.
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> {
                try {
                    upstream.getInputStream().transferTo(client.getOutputStream());
                } catch (IOException ignored) {
                    // Either side closed.
                }
                close(client);
            });
            back.start();
            in.transferTo(upstream.getOutputStream());
            close(upstream);
            back.join();
        } catch (IOException | InterruptedException ignored) {
            // Either side closed.
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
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
