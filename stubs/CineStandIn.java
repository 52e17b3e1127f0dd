/*
 * Stand-in, on this machine, for servers that can't be had here, in one HTTPS server:
 * - the DNS-over-HTTPS resolvers cloudflare-dns.com (GET /dns-query) and dns.google (GET /resolve),
 *   answering A records as application/dns-json from a hosts file ("address name..." lines, read on
 *   every request);
 * - the panel: GET <path>/cine-config.php answers the file PANEL/<path>/cine-config.php (the
 *   manifest), and GET <path>/cine-asset.php?file=NAME the file PANEL/<path>/NAME, 404 when absent.
 * Its key store is the one named by javax.net.ssl.keyStore / javax.net.ssl.keyStorePassword.
 *
 * java -Djavax.net.ssl.keyStore=K -Djavax.net.ssl.keyStorePassword=P stubs/CineStandIn.java HOSTS PANEL [PORT]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringJoiner;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public final class CineStandIn implements HttpHandler {
    private final Path hosts;
    private final Path panel;

    public CineStandIn(Path hosts, Path panel) {
        this.hosts = hosts;
        this.panel = panel.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 2 ? Integer.parseInt(args[2]) : 443, Paths.get(args[0]), Paths.get(args[1]));
    }

    public static HttpsServer start(int port, Path hosts, Path panel) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", new CineStandIn(hosts, panel));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/dns-query".equals(path) || "/resolve".equals(path)) resolve(exchange);
        else if (path.endsWith("/cine-config.php")) file(exchange, panel.resolve("." + path));
        else if (path.endsWith("/cine-asset.php")) file(exchange, panel.resolve("." + path).resolveSibling(parameter(exchange, "file")));
        else send(exchange, 404, "text/plain", new byte[0]);
    }

    /** A file of the panel folder, never one outside it. */
    private void file(HttpExchange exchange, Path file) throws IOException {
        file = file.normalize();
        if (!file.startsWith(panel) || !Files.isRegularFile(file)) send(exchange, 404, "text/plain", new byte[0]);
        else send(exchange, 200, file.toString().endsWith(".php") ? "application/json" : "application/octet-stream", Files.readAllBytes(file));
    }

    /** Status 0 with an A record for each address that the hosts file gives the name, else Status 3. */
    private void resolve(HttpExchange exchange) throws IOException {
        String name = parameter(exchange, "name");
        StringJoiner answers = new StringJoiner(",");
        for (String line : Files.readAllLines(hosts)) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int index = 1; index < fields.length; index++) {
                // Unlike the public resolvers, which answer the record type given by the type
                // parameter and end names with a dot, this ignores type and always answers A
                // records, spelling the name as the hosts file does, with a fixed TTL of 60.
                if (fields[index].equalsIgnoreCase(name) && fields[0].matches("[0-9]+(\\.[0-9]+){3}")) {
                    answers.add("{\"name\":\"" + fields[index] + "\",\"type\":1,\"TTL\":60,\"data\":\"" + fields[0] + "\"}");
                }
            }
        }
        // Real answers also carry flags such as TC and RD and a Question list; here only Status
        // and Answer are sent.
        String json = answers.length() == 0 ? "{\"Status\":3}" : "{\"Status\":0,\"Answer\":[" + answers + "]}";
        send(exchange, 200, "application/dns-json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static String parameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) for (String item : query.split("&")) {
            if (item.startsWith(name + "=")) return URLDecoder.decode(item.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
