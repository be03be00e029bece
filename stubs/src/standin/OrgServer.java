// Stand-in for the organisation's servers (the imza.example and updates.signer-host.example addresses), on this
// machine: the current version, the server's clock, the HTTPS listener's keystore and the downloads. As a
// licence server it always refuses lisans.xml.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class OrgServer {

    private OrgServer() {
    }

    /** args: port version listener-keystore downloads-folder */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], Paths.get(args[2]), Paths.get(args[3]));
    }

    public static HttpServer start(int port, String version, Path keystore, Path downloads) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/ERMS/Record/SolnoNix/CheckVersion", exchange -> send(exchange, 200, version.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/ERMS/Record/SolnoNix/TimeForSigner",
                exchange -> send(exchange, 200, Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/SolnoNix/ataBaumUbysClient.pfx", exchange -> send(exchange, 200, Files.readAllBytes(keystore)));
        server.createContext("/SolnoNix/lisans.xml", exchange -> send(exchange, 403, "Lisans verilmez".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/", exchange -> {
            Path file = downloads.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
            if (Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("Sunucu vekili " + port + " portunda, surum " + version);
        return server;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
