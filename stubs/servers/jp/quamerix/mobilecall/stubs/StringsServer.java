/*
 * Stand-in for the remote strings server (https://strings.example/api/message/android/app.txt),
 * which can't be had here: it serves the JSON file `file` (language code -> key -> text) and
 * answers 404 where that file is missing. StubHosts makes it reachable under the real host name.
 */
package jp.quamerix.mobilecall.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class StringsServer implements HttpHandler {

    /** The file served; a test may point it elsewhere. */
    public volatile File file = new File("stubs/strings/app.txt");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File served = file;
        if (!exchange.getRequestURI().getPath().equals("/api/message/android/app.txt") || !served.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(served.toPath());
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
