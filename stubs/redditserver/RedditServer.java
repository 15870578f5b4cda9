// Stand-in for Reddit, which can't be reached here: serves a folder's files over HTTP on
// 127.0.0.1. The file at the request's path is the answer, so a post's listing is the file
// <post path>/.json; a file it lacks gets 403 Forbidden, as Reddit's media host answers.
// Start: java stubs/redditserver/RedditServer.java FOLDER PORT (0 takes a free port)
package redditserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

public class RedditServer {
    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve("." + exchange.getRequestURI().getPath());
            boolean found = Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "Forbidden".getBytes();
            // ffmpeg asks for "Range: bytes=START-", and seeks in an mp4 only where it gets 206
            String range = found ? exchange.getRequestHeaders().getFirst("Range") : null;
            int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (range != null) {
                // The asked end is ignored and the whole rest sent, where standard HTTP servers
                // stop at the end asked.
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
            }
            exchange.sendResponseHeaders(!found ? 403 : range == null ? 200 : 206, body.length - start);
            exchange.getResponseBody().write(body, start, body.length - start);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool()); // ffmpeg reads the video and the audio at once
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
