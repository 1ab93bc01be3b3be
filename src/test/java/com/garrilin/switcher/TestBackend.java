package com.garrilin.switcher;

import backend.BackendServer;

/** One stand-in backend per test JVM; the app reaches it through the switcher.server.url and switcher.cdn.url settings. */
public final class TestBackend {
    private static BackendServer server;

    public static synchronized BackendServer start() throws Exception {
        if (server == null) {
            server = new BackendServer(0);
            server.start();
            System.setProperty("switcher.server.url", server.url());
            System.setProperty("switcher.cdn.url", server.url());
        }
        return server;
    }
}
