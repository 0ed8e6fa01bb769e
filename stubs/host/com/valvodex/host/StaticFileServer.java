package com.valvodex.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stands in for the game's server: a static file server on localhost that answers a GET of a path
 * with the file of that path under a folder (stubs/server by default), ignoring any query string,
 * and 404 for anything else. The manifest's "Conceptis Server" setting points the app at it
 * (http://localhost:18641).
 */
public class StaticFileServer {
    public static final int DEFAULT_PORT = 18641;

    private final HttpServer server;
    private final Path root;

    private StaticFileServer(HttpServer server, Path root) {
        this.server = server;
        this.root = root;
    }

    /** Serves stubs/server (under the working directory) on the default port */
    public static StaticFileServer start() throws IOException {
        return start(DEFAULT_PORT, new File(System.getProperty("user.dir"), "stubs/server"));
    }

    public static StaticFileServer start(int port, File folder) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        StaticFileServer fileServer = new StaticFileServer(httpServer, folder.toPath().toAbsolutePath().normalize());
        httpServer.createContext("/", fileServer::handle);
        httpServer.start();
        return fileServer;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // getPath() leaves the query string out
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        byte[] body = null;
        if (file.startsWith(root) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
        exchange.close();
    }
}
