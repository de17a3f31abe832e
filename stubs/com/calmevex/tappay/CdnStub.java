// Stand-in for the outside servers that can't be had here: the CDN (GET serves the files under a folder)
// and the log service (POST /client-log-service/record prints the query it received). Keeps every request.
package com.calmevex.tappay;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CdnStub {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public CdnStub(File root) throws IOException {
        // Unlike a real CDN at a fixed address, this listens only on loopback, and port 0 lets the
        // system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            File file = new File(root, path);
            byte[] body = new byte[0];
            int code = 404;
            if (exchange.getRequestMethod().equals("POST") && path.equals("/client-log-service/record")) {
                System.out.println("log service record: " + exchange.getRequestURI().getRawQuery());
                code = 200;
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                code = 200;
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
