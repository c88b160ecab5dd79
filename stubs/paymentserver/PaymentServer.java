// Stand-in for the payment server (a game's server, not rebuilt): a small HTTPS server on this
// machine with its sessions in memory, answering what PaymentNetworkClient sends. Its key is the
// self-signed one the build makes (target/paymentserver/server.p12).
package paymentserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PaymentServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    /** Read and written by the server's one thread only. */
    private final Map<Integer, JsonObject> sessions = new HashMap<>();
    private int nextSessionId = 1;

    private PaymentServer(HttpsServer server) {
        this.server = server;
    }

    /** Starts the server on this machine's loopback address; port 0 takes a free port. */
    public static PaymentServer start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/paymentserver/server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        PaymentServer paymentServer = new PaymentServer(https);
        https.createContext("/", paymentServer::handle);
        https.start();
        System.out.println("PaymentServer listening on port " + paymentServer.getPort());
        return paymentServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        String answer;
        try {
            if (path.length == 2 && path[0].equals("api") && path[1].equals("sessions") && method.equals("POST")) {
                JsonObject session = JsonParser.parseString(body).getAsJsonObject();
                session.addProperty("sessionId", nextSessionId++);
                session.addProperty("token", UUID.randomUUID().toString());
                session.addProperty("status", "open");
                session.addProperty("ipAddress", exchange.getRemoteAddress().getAddress().getHostAddress());
                session.addProperty("created", Instant.now().toString());
                session.addProperty("updated", session.get("created").getAsString());
                sessions.put(session.get("sessionId").getAsInt(), session);
                status = 201;
                answer = session.toString();
            } else if (path.length == 3 && path[0].equals("api") && path[1].equals("sessions") && path[2].matches("\\d+")) {
                JsonObject session = sessions.get(Integer.parseInt(path[2]));
                if (session == null) {
                    status = 404;
                    answer = "{\"error\":\"unknown session\"}";
                } else if (!session.get("token").getAsString().equals(exchange.getRequestHeaders().getFirst("Token"))) {
                    status = 401;
                    answer = "{\"error\":\"wrong token\"}";
                } else if (method.equals("GET")) {
                    status = 200;
                    answer = session.toString();
                } else {
                    setStatus(session, JsonParser.parseString(body).getAsJsonObject().get("status").getAsString());
                    status = 200;
                    answer = session.toString();
                }
            } else if (path.length == 3 && path[0].equals("provider") && path[1].equals("notifications") && method.equals("POST")) {
                JsonObject receipt = JsonParser.parseString(body).getAsJsonObject();
                JsonObject session = receipt.has("sessionId") ? sessions.get(receipt.get("sessionId").getAsInt()) : null;
                if (session != null && receipt.has("token") && session.get("token").getAsString().equals(receipt.get("token").getAsString())) {
                    setStatus(session, "done");
                    status = 200;
                    answer = session.toString();
                } else {
                    status = 403;
                    answer = "{\"error\":\"receipt matches no session\"}";
                }
            } else {
                status = 404;
                answer = "{\"error\":\"not found\"}";
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = "{\"error\":\"bad request\"}";
        }
        System.out.println("PaymentServer " + method + " " + exchange.getRequestURI().getPath() + " " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void setStatus(JsonObject session, String status) {
        session.addProperty("status", status);
        session.addProperty("updated", Instant.now().toString());
    }
}
