/*
 * Stands for the app's online servers, which can't be had: one local HTTP server on 127.0.0.1
 * (the address the app's setting config.properties names). Each service is a handler of its own
 * class under its own path: TranslationService at /translation, ContentService at /content,
 * PassportService at /passport. Plain Java, no android classes, so that it runs inside the test JVM.
 */
package localserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalServer {

    private final HttpServer server;
    private final ExecutorService executor;

    private LocalServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts the server on 127.0.0.1:port (0: any free port) with every service. */
    public static LocalServer start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.createContext(TranslationService.PATH, new TranslationService());
            server.createContext(ContentService.PATH, new ContentService());
            server.createContext(PassportService.PATH, new PassportService());
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "LocalServer");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            server.start();
            return new LocalServer(server, executor);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Opens a data file of the services, stubs/localserver/data/name under the working folder. */
    static InputStream openData(String name) throws IOException {
        return new FileInputStream(new File("stubs/localserver/data", name));
    }
}
