package com.talsafen.hwcn;

import com.talsafen.promtservicelib.configfile.ConfigFile;

import java.net.URI;

import localserver.LocalServer;

/**
 * Starts the local stand-in servers of stubs/ once, on the port of the app's setting. The running
 * server is kept JVM-wide (in the system properties), since each Robolectric sandbox loads these
 * classes anew.
 */
public final class LocalServers {
    private static final String KEY = "com.talsafen.hwcn.LocalServers.stop";

    private LocalServers() {
    }

    public static synchronized void start() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(KEY) == null) {
                LocalServer server = LocalServer.start(URI.create(ConfigFile.getServerUrl()).getPort());
                System.getProperties().put(KEY, (AutoCloseable) server::stop);
            }
        }
    }

    public static synchronized void stop() {
        synchronized (System.getProperties()) {
            AutoCloseable server = (AutoCloseable) System.getProperties().remove(KEY);
            try {
                if (server != null)
                    server.close();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
