// Stand-in for the tracking servers (tbl/tbs.velrator.com, an ad-tracking service that is not
// rebuilt): listens on 127.0.0.1 at the port given on the command line as the proxy that the JVM's
// https.proxyHost / https.proxyPort (and http.*) settings name. It answers each CONNECT, takes the
// TLS connection with its own certificate for both hosts, prints each report that it gets (host,
// path and each query parameter) and answers 200. The certificate is made by keytool on first
// start into target/trackingserver.p12 (password "trackingserver"), which the SDK's side names as
// its javax.net.ssl.trustStore.
// Start: java stubs/trackingserver/TrackingServer.java 8099
package trackingserver;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.function.ToIntFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class TrackingServer {

    public static final String KEY_STORE = "target/trackingserver.p12";

    public static final String PASSWORD = "trackingserver";

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        start(port, uri -> {
            StringBuilder report = new StringBuilder("report: " + uri.getHost() + " " + uri.getPath());
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    report.append("\n  ").append(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8)).append(" = ")
                            .append(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
                }
            }
            System.out.println(report);
            return 200;
        });
        System.out.println("Tracking-server stand-in listening on 127.0.0.1:" + port);
    }

    /**
     * Serves on its own thread until the socket is closed; each report's URI goes to the handler,
     * which gives the status to answer.
     */
    public static ServerSocket start(int port, ToIntFunction<URI> handler) throws Exception {
        if (!Files.exists(Paths.get(KEY_STORE))) {
            Files.createDirectories(Paths.get(KEY_STORE).getParent());
            new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", "trackingserver", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=tbl.velrator.com",
                    "-ext", "SAN=dns:tbl.velrator.com,dns:tbs.velrator.com", "-storetype", "PKCS12",
                    "-keystore", KEY_STORE, "-storepass", PASSWORD).inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket tunnel = server.accept()) {
                    Socket socket = tunnel;
                    String[] head = readHead(socket.getInputStream()).split("\r\n");
                    if (head[0].startsWith("CONNECT ")) {
                        tunnel.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        socket = tls.getSocketFactory().createSocket(tunnel, null, tunnel.getPort(), false);
                        ((SSLSocket) socket).setUseClientMode(false);
                        head = readHead(socket.getInputStream()).split("\r\n");
                    }
                    URI uri = URI.create(head[0].split(" ")[1]);
                    for (String header : head) {
                        if (uri.getHost() == null && header.regionMatches(true, 0, "Host:", 0, 5)) {
                            uri = URI.create("https://" + header.substring(5).trim() + uri);
                        }
                    }
                    int status = handler.applyAsInt(uri);
                    socket.getOutputStream().write(("HTTP/1.1 " + status + " Report\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    socket.close();
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        System.out.println("Tracking-server stand-in: " + e);
                    }
                }
            }
        });
        accept.start();
        return server;
    }

    // Reads a request line and its headers, up to the empty line
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String text = head.toString(StandardCharsets.US_ASCII);
            if (text.endsWith("\r\n\r\n")) {
                return text;
            }
        }
        throw new IOException("Connection closed in the request head");
    }
}
