// Stand-in for the event platform's sign-in server, which can't be had here. It knows the accounts
// it is started with, and answers POST /signin (form: login, password, eventId, connectorId, linkId)
// with fresh access and refresh tokens for a known login with its password, and 401 for the rest.
// Alone: java stubs/SignInServer.java PORT LOGIN:PASSWORD...
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SignInServer {

    private final HttpServer server;
    private final Map<String, String> passwords;
    /** The last access token issued to each login. */
    public final Map<String, String> accessTokens = new HashMap<>();

    public SignInServer(int port, Map<String, String> passwords) throws IOException {
        this.passwords = passwords;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/signin", this::signIn);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void signIn(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String password = passwords.get(form.get("login"));
        boolean known = password != null && password.equals(form.get("password"));
        String reply = "{\"error\":\"wrong login or password\"}";
        if (known) {
            String accessToken = UUID.randomUUID().toString();
            accessTokens.put(form.get("login"), accessToken);
            reply = "{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"" + UUID.randomUUID() + "\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(known ? 200 : 401, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> passwords = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] loginPassword = args[i].split(":", 2);
            passwords.put(loginPassword[0], loginPassword[1]);
        }
        new SignInServer(Integer.parseInt(args[0]), passwords);
        System.out.println("Sign-in stand-in on port " + args[0] + " for " + passwords.keySet());
    }
}
