package imageserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the gallery's image server, which can't be had here: a static HTTP file server
 * over one folder on this machine. GET of a path returns that file under the folder with its
 * Content-Length; a missing file is a 404. StringUtil.URLPATH and THUMBPATH point at it as
 * http://127.0.0.1:PORT/gallery/ and http://127.0.0.1:PORT/gallery/thumbs/.
 * Run by itself: java stubs/imageserver/ImageServer.java FOLDER PORT
 */
public class ImageServer {

	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
