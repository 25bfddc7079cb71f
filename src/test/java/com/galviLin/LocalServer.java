package com.galviLin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

// Test server on a free local port. Every http:// URL the app opens reaches it through a proxy setting,
// so the screens' http://localhost:8431/... URLs need no fixed port; stop() puts the setting back.
final class LocalServer {
    final HttpServer server;
    private final ProxySelector previous = ProxySelector.getDefault();

    LocalServer(String path, HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port. Backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        // Every URI, whatever its host, goes through this server as an HTTP proxy.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    void stop() {
        // The old selector is restored first, so later connections do not go to a stopped server.
        ProxySelector.setDefault(previous);
        server.stop(0);
    }
}
