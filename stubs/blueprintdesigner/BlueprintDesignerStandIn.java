/*
 * Stand-in for the blueprint designer (Landscaper) server, an outside server that no package
 * registry serves. It answers only the calls the server's own client
 * (com.torrotix.ds.domain.integration.pattern.model.ULandscaperFactory over Rester) makes in the
 * blueprint jobs: GET rest/blueprint (the connection check: the blueprint list) and
 * DELETE rest/environment/{name}/{id} (removing a provisioned external environment). It serves
 * plain HTTP on loopback, keeps the blueprints it was given and records the requests it received;
 * anything else answers 404.
 *
 *   java blueprintdesigner.BlueprintDesignerStandIn <port>
 */
package blueprintdesigner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BlueprintDesignerStandIn {
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String blueprintsJson = "[]";

    public BlueprintDesignerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        new BlueprintDesignerStandIn(Integer.parseInt(args[0])).start();
    }

    public BlueprintDesignerStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL to configure as the integration's landscaperUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/landscaper/";
    }

    /** The JSON array that GET rest/blueprint answers. */
    public void setBlueprints(String json) {
        blueprintsJson = json;
    }

    /** "METHOD path" of each request received, in order. */
    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        System.out.println(method + " " + path);
        String rel = path.startsWith("/landscaper/") ? path.substring("/landscaper/".length()) : path;
        if ("GET".equals(method) && rel.equals("rest/blueprint")) {
            reply(exchange, 200, blueprintsJson);
        }
        else if ("DELETE".equals(method) && rel.matches("rest/environment/[^/]+/[^/]+")) {
            reply(exchange, 200, "{}");
        }
        else {
            reply(exchange, 404, "{\"error\":\"not served by the stand-in\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
