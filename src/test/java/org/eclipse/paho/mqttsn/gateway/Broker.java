package org.eclipse.paho.mqttsn.gateway;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The local TLS broker of src/test/broker/start.sh, with the lines it logs. */
public class Broker implements AutoCloseable {
	final int port;
	final File dir;
	private final Process process;

	public Broker(String name) throws Exception {
		this(name, freePort());
	}

	public Broker(String name, int port) throws Exception {
		this.port = port;
		dir = new File("target/broker/" + name);
		dir.getParentFile().mkdirs();
		process = new ProcessBuilder("bash", "src/test/broker/start.sh", dir.getPath(), String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(new File("target/broker/" + name + ".out")).start();
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the broker did not start");
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The gateway configuration that points at this broker. */
	public JSONObject config() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(dir, "gateway.json").toPath()), "UTF-8"))
				.put("logFolder", dir.getAbsolutePath());
	}

	/** The lines the broker logged (mosquitto.log). */
	public List<String> log() {
		try {
			return Files.readAllLines(new File(dir, "mosquitto.log").toPath());
		} catch (Exception e) {
			return new ArrayList<String>();
		}
	}

	/** Waits until a logged line contains text. */
	public boolean await(String text) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			if (log().stream().anyMatch(l -> l.contains(text)))
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** Publishes with mosquitto_pub as the backend would. */
	public void publish(String topic, byte[] payload, int qos) throws Exception {
		File file = File.createTempFile("payload", ".bin", dir);
		Files.write(file.toPath(), payload);
		Process pub = new ProcessBuilder("mosquitto_pub", "-h", "127.0.0.1", "-p", String.valueOf(port), "--cafile",
				new File(dir, "ca.crt").getPath(), "--cert", new File(dir, "client.crt").getPath(), "--key",
				new File(dir, "client.key").getPath(), "-i", "backend", "-q", String.valueOf(qos), "-t", topic, "-f",
				file.getPath()).inheritIO().start();
		if (0 != pub.waitFor())
			throw new IllegalStateException("mosquitto_pub failed");
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
