// Stand-in for the tracking servers (tbl/tbs.velrator.com, an ad-tracking service that is not
// rebuilt): listens on 127.0.0.1 at the port given on the command line, prints each report that
// it gets (host, path and each query parameter) and answers 200. The SDK's requests reach it as
// an HTTP proxy, through the JVM's http.proxyHost / http.proxyPort settings.
// Start: java stubs/trackingserver/TrackingServer.java 8099
package trackingserver;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class TrackingServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            StringBuilder report = new StringBuilder("report: " + host + " " + uri.getPath());
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    report.append("\n  ").append(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8)).append(" = ")
                            .append(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
                }
            }
            System.out.println(report);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Tracking-server stand-in listening on 127.0.0.1:" + port);
    }
}
