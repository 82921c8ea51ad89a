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
import java.util.concurrent.atomic.AtomicInteger;

public class StringsServer implements HttpHandler {

    /** The file served; a test may point it elsewhere. */
    public volatile File file = new File("stubs/strings/app.txt");
    /** How many requests have come, for a look at the app's tries. */
    public final AtomicInteger requests = new AtomicInteger();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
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
