// Stand-in for the licence server, which can't be had: it refuses every request.
// It is not the real server and grants nothing. Run: java stubs/LicenceServer.java [port]
// (default 18080, the port that the jar's PortalUrl names).

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class LicenceServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            System.out.println("refused: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getProtocol());
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        System.out.println("licence stand-in refusing every request on http://localhost:" + port + "/");
    }
}
