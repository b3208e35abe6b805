package com.talsafen.hwcn;

import com.talsafen.promtservicelib.configfile.ConfigFile;

import java.net.URI;

import localserver.LocalServer;

/** Starts the local stand-in servers of stubs/ once, on the port of the app's setting. */
public final class LocalServers {
    private static LocalServer server;

    private LocalServers() {
    }

    public static synchronized LocalServer start() {
        if (server == null)
            server = LocalServer.start(URI.create(ConfigFile.getServerUrl()).getPort());
        return server;
    }

    public static synchronized void stop() {
        if (server != null)
            server.stop();
        server = null;
    }
}
