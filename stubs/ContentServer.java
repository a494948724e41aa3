/*
 * Stand-in for the app's content server, which cannot be reached here. It serves content trees
 * laid out like the APK assets (`<lang>.json` beside `<lang>/`, every folder X with its list X.json
 * beside it) under /api/, in the language of the Accept-Language header (default de):
 *   GET /api/        -> <lang>.json
 *   GET /api/<path>  -> <lang>/<path>.json for a folder node, else the file <lang>/<path>
 * The first root that has the file wins; anything else is 404.
 *
 * Run: java stubs/ContentServer.java PORT ROOT...
 * e.g. java stubs/ContentServer.java 8080 src/main/assets stubs/content
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ContentServer {

    private static final String BASE = "/api/";

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/ContentServer.java PORT ROOT...");
            System.exit(2);
        }
        File[] roots = new File[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            roots[i - 1] = new File(args[i]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext(BASE, exchange -> serve(exchange, roots));
        server.start();
        System.out.println("Content server on http://127.0.0.1:" + args[0] + BASE);
    }

    private static void serve(HttpExchange exchange, File[] roots) throws IOException {
        File file = "GET".equals(exchange.getRequestMethod()) ? find(exchange, roots) : null;
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".json") ? "application/json" : "application/octet-stream");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream body = exchange.getResponseBody()) {
                Files.copy(file.toPath(), body);
            }
        }
        exchange.close();
    }

    private static File find(HttpExchange exchange, File[] roots) {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring(BASE.length());
        String language = exchange.getRequestHeaders().getFirst("Accept-Language");
        language = language == null || language.isEmpty() ? "de" : language.split("[-,;]")[0].trim();
        if (path.contains("..") || language.contains("/") || language.contains(".")) {
            return null;
        }
        String[] candidates = path.isEmpty()
                ? new String[] {language + ".json"}
                : new String[] {language + "/" + path + ".json", language + "/" + path};
        for (File root : roots) {
            for (String candidate : candidates) {
                File file = new File(root, candidate);
                if (file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }
}
