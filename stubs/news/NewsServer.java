/*
 * Stand-in for the news server (not part of the program): a tiny HTTP server on 127.0.0.1 that the
 * info menu's News entry (Worker) reads from. Worker asks for /files/<name>_<lang>.txt; this serves
 * <folder>/<lang>.txt (lang = GameState.getLanguageCode(): en, ru; the files are windows-1251 text, as
 * AppMain.readText decodes them), 404 when missing.
 * Start (JDK 11+, from the project folder):  java stubs/news/NewsServer.java [port=18765] [folder=stubs/news/files]
 */
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class NewsServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
		File folder = new File(args.length > 1 ? args[1] : "stubs/news/files");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			File file = new File(folder, path.substring(path.lastIndexOf('_') + 1));
			byte[] body = file.isFile() && path.endsWith(".txt") ? Files.readAllBytes(file.toPath()) : null;
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=windows-1251");
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
			ex.close();
		});
		server.start();
		System.out.println("news stand-in on http://127.0.0.1:" + port + "/ serving " + folder);
	}
}
