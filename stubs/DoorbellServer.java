// Stand-in for the doorbell's server, which can't be had here: takes each POST, saves its body to a new
// file in DIR as it arrives, answers 200 and prints one line per request.
// Run: java stubs/DoorbellServer.java PORT DIR   (listens on 127.0.0.1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DoorbellServer {
    static final String[] HEADERS = {"userid", "deviceCode", "replyId", "filename", "rate", "codec", "channel"};

    public static void main(String[] args) throws IOException {
        Path dir = Files.createDirectories(Paths.get(args[1]));
        AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            Path file = dir.resolve("post-" + count.incrementAndGet() + ".bin");
            long received = 0;
            boolean cut = false;
            // Not try-with-resources: a dropped chunked body throws the same exception on read and on close.
            InputStream body = exchange.getRequestBody();
            try (OutputStream saved = Files.newOutputStream(file)) {
                byte[] buf = new byte[4096];
                for (int n; (n = body.read(buf)) != -1; received += n) {
                    saved.write(buf, 0, n);
                }
            } catch (IOException e) {
                cut = true;
            }
            StringBuilder line = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            for (String h : HEADERS) {
                line.append(' ').append(h).append('=').append(exchange.getRequestHeaders().getFirst(h));
            }
            System.out.println(line + " bytes=" + received + " file=" + file + " cut=" + cut);
            answer(exchange);
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + args[0] + ", saving to " + dir);
    }

    static void answer(HttpExchange exchange) {
        try {
            exchange.sendResponseHeaders(200, -1);
        } catch (IOException ignored) {
            // the client has gone
        }
        exchange.close();
    }
}
