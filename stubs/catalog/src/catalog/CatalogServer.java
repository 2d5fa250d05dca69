/* Stand-in for the recommended-apps catalog server https://catalog.example: a small HTTPS server on
 * 127.0.0.1:443 that serves the files of a folder (stubs/catalog/www: recommendedApp.json and its
 * icons) with the key pair that aapt.sh makes in target/catalog.p12. The JVM finds it through the
 * hosts file stubs/catalog/hosts and trusts it through that key store (see pom.xml's argLine). */
package catalog;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CatalogServer {
    private static HttpsServer server;
    private static volatile Path folder;

    /** Serves the files of the given folder from now on, starting the server if it is not running. */
    public static synchronized void serve(String path) throws Exception {
        folder = Paths.get(path).toAbsolutePath().normalize();
        if (server != null)
            return;
        char[] password = "catalog".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/catalog.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }
}
