// Stand-in for the app SDK maker's configuration and collection servers, which can't be had here: one HTTP server
// on 127.0.0.1 (JDK only). GET /config?appid=<id> answers with that app id's configuration from the file it is given
// (a JSON object keyed by app id; "${server}" in it becomes this server's address); every other request is a ping,
// recorded and printed.
package measurement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MeasurementServer {
	private final HttpServer server;
	private final Path configFile;
	private final List<String> pings = Collections.synchronizedList(new ArrayList<String>());

	public MeasurementServer(int port, Path configFile) throws IOException {
		this.configFile = configFile;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The request paths with query of the pings received, oldest first. */
	public List<String> pings() {
		synchronized (pings) {
			return new ArrayList<String>(pings);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		int status = 200;
		String body = "";
		try {
			if (exchange.getRequestURI().getPath().equals("/config")) {
				String appId = null;
				for (String pair : (null == query ? "" : query).split("&"))
					if (pair.startsWith("appid="))
						appId = URLDecoder.decode(pair.substring(6), "UTF-8");
				String text = new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8).replace("${server}", address());
				JSONObject config = new JSONObject(text).optJSONObject(null == appId ? "" : appId);
				if (null == config)
					status = 404;
				else
					body = config.toString();
			} else {
				String ping = exchange.getRequestURI().getRawPath() + (null == query ? "" : "?" + query);
				pings.add(ping);
				System.out.println("ping: " + ping);
			}
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Arguments: port (0 picks one) and the configuration file. Serves until stopped. */
	public static void main(String[] args) throws Exception {
		MeasurementServer server = new MeasurementServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("measurement server at " + server.address());
	}
}
