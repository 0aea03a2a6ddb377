package stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the EMEX courier service: an HTTP server on 127.0.0.1 that takes the status POST of
 * /<firm code>/Classes/Data/set_approve_basket_status_mobil.php for any firm code and keeps, for
 * each package Id, the form fields last posted for it (Status, QrCode, Paketci). The app's URL
 * stays as written; the JVM's http.proxyHost and http.proxyPort point its requests here.
 */
public class EmexServer {
    public final Map<String, Map<String, String>> packages = new ConcurrentHashMap<>();
    private final HttpServer server;

    public EmexServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean known = "POST".equals(exchange.getRequestMethod())
                    && exchange.getRequestURI().getPath().endsWith("/Classes/Data/set_approve_basket_status_mobil.php");
            if (known) {
                Map<String, String> fields = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    fields.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
                }
                packages.put(fields.get("Id"), fields);
            }
            byte[] answer = (known ? "1" : "").getBytes(UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, answer.length == 0 ? -1 : answer.length);
            exchange.close();
        });
        server.start();
    }

    /** Sends this JVM's plain HTTP requests through the stand-in. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }
}
