/*
 * Runs a local TLS broker from a shell script in its own directory under target/broker and drives
 * it with the mosquitto command-line clients. Those clients use the CA, client certificate and key
 * in that directory. Constructing a Broker blocks until its port accepts connections. close stops
 * the broker and any backend subscriber.
 */
package org.eclipse.paho.mqttsn.gateway;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/** The local TLS broker of src/test/broker/start.sh, with the lines it logs. */
public class Broker implements AutoCloseable {
	final int port;
	final File dir;
	private final Process process;
	private Process backend;

	public Broker(String name) throws Exception {
		this(name, freePort());
	}

	public Broker(String name, int port) throws Exception {
		this.port = port;
		dir = new File("target/broker/" + name);
		dir.getParentFile().mkdirs();
		// The script receives the directory and the port, and its combined output goes to
		// <name>.out.
		process = new ProcessBuilder("bash", "src/test/broker/start.sh", dir.getPath(), String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(new File("target/broker/" + name + ".out")).start();
		// Up to 300 attempts 100 ms apart, about 30 s; the first successful TCP connect ends the
		// wait.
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
		// gateway.json is read from the broker directory, and its logFolder is set to that
		// directory.
		return new JSONObject(new String(Files.readAllBytes(new File(dir, "gateway.json").toPath()), "UTF-8"))
				.put("logFolder", dir.getAbsolutePath());
	}

	/** The lines the broker logged (mosquitto.log). */
	public List<String> log() {
		try {
			return Files.readAllLines(new File(dir, "mosquitto.log").toPath());
		} catch (Exception e) {
			// A missing or unreadable log reads as no lines, so await keeps polling until the file
			// appears.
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

	private List<String> client(String command, String id) {
		// Every client shares host, port, CA, certificate, key and QoS 2, and only the client id
		// differs. The list is mutable so callers can append their arguments.
		return new ArrayList<String>(Arrays.asList(command, "-h", "127.0.0.1", "-p", String.valueOf(port), "--cafile",
				new File(dir, "ca.crt").getPath(), "--cert", new File(dir, "client.crt").getPath(), "--key",
				new File(dir, "client.key").getPath(), "-i", id, "-q", "2"));
	}

	/** Publishes at QoS 2 with mosquitto_pub, as the backend does. */
	public void publish(String topic, byte[] payload) throws Exception {
		// The payload goes through a temp file and -f, so arbitrary bytes are sent unchanged.
		File file = File.createTempFile("payload", ".bin", dir);
		Files.write(file.toPath(), payload);
		List<String> command = client("mosquitto_pub", "backend");
		command.addAll(Arrays.asList("-t", topic, "-f", file.getPath()));
		if (0 != new ProcessBuilder(command).inheritIO().start().waitFor())
			throw new IllegalStateException("mosquitto_pub failed");
	}

	/** The backend's subscription to topic: each message as "topic hex-payload". */
	public void subscribeBackend(String topic) throws Exception {
		List<String> command = client("mosquitto_sub", "backend-sub");
		// -F "%t %x" writes each message as its topic, a space and the payload in hex.
		command.addAll(Arrays.asList("-t", topic, "-F", "%t %x"));
		backend = new ProcessBuilder(command).redirectOutput(new File(dir, "backend.txt")).start();
		// Waits for the broker's log line with the subscriber id, QoS 2 and topic before
		// returning.
		if (!await("backend-sub 2 " + topic))
			throw new IllegalStateException("the backend did not subscribe");
	}

	/** Waits for the n-th message the backend received on topic; gives its payload. */
	public byte[] received(String topic, int n) throws Exception {
		for (int i = 0; i < 300; i++) {
			int count = 0;
			// The file is reread every 50 ms for up to 15 s, and n counts from 1. The space after
			// the topic keeps a longer topic with the same prefix from matching.
			for (String line : Files.readAllLines(new File(dir, "backend.txt").toPath()))
				if (line.startsWith(topic + " ") && ++count == n)
					return hex(line.substring(topic.length() + 1));
			Thread.sleep(50);
		}
		throw new AssertionError("no message " + n + " on " + topic);
	}

	/** A new client certificate for the gateway's key, signed by the broker's CA. */
	public File renewClientCertificate() throws Exception {
		File renewed = new File(dir, "renewed.crt");
		// Signs client.csr with the broker's CA for 400 days inside the broker directory, so the
		// gateway's existing key fits the new certificate.
		Process openssl = new ProcessBuilder("openssl", "x509", "-req", "-in", "client.csr", "-CA", "ca.crt", "-CAkey", "ca.key",
				"-CAcreateserial", "-days", "400", "-out", renewed.getName()).directory(dir).inheritIO().start();
		if (0 != openssl.waitFor())
			throw new IllegalStateException("openssl failed");
		return renewed;
	}

	static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	@Override
	public void close() throws Exception {
		if (null != backend)
			backend.destroy();
		// waitFor ensures the broker process has ended before close returns.
		process.destroy();
		process.waitFor();
	}
}
