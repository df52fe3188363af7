/*
 * Checks AppRequestManager against a local HTTP server that records each request and counts how
 * many are open at once. Each send wraps a request in a handler that logs start, error and finish
 * events. The test queues five requests and waits for their ten events. It then checks that they
 * ran one at a time, in order, with the expected method, body, headers and result.
 */
package com.torvetia.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRequestManagerTest {
	final List<String> seen = new CopyOnWriteArrayList<String>();
	final List<String> events = new CopyOnWriteArrayList<String>();
	/**
	 * open counts requests inside the handler, and mostOpen keeps the highest count seen, so any
	 * overlap between requests would push it above 1.
	 */
	final AtomicInteger open = new AtomicInteger(), mostOpen = new AtomicInteger();
	final HttpServer server;
	final AppRequestManager manager = new AppRequestManager(1, new Logger(RuntimeEnvironment.getApplication(), "{}", null, null, null));

	public AppRequestManagerTest() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			mostOpen.accumulateAndGet(open.incrementAndGet(), Math::max);
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " body=" + body + " ua="
					+ exchange.getRequestHeaders().getFirst("User-Agent") + " type=" + exchange.getRequestHeaders().getFirst("Content-Type")
					+ " dua=" + exchange.getRequestHeaders().containsKey("X-Device-User-Agent"));
			try {
				// The pause keeps each request open long enough for a concurrent one to overlap
				// and show in mostOpen.
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			byte[] reply = "a<br>b".getBytes(StandardCharsets.UTF_8);
			open.decrementAndGet();
			// /missing answers 404 so the test sees how an error status reaches onFinish; every
			// other path answers 200 with a body holding one <br>.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	void send(String id, String method, String url) {
		AppRequestManager.AppRequestHandler handler = manager.new AppRequestHandler(id) {
			@Override
			public void onIdle(String reqID, long reqTime) {
			}

			@Override
			public void onStart(String reqID, long reqTime) {
				events.add(id + " started");
			}

			@Override
			public void onError(String reqID, long reqTime, Exception e) {
				events.add(id + " failed");
			}

			@Override
			public void onFinish(String reqID, long reqTime, AppRequestManager.HttpResponse response) {
				events.add(id + " " + response.getStatusCode() + " " + response.getBody());
			}
		};
		// Only the request with id get passes true as the last argument, and only its recorded
		// request carries the X-Device-User-Agent header.
		AppRequestManager.AppRequest request = manager.new AppRequest(id, handler, 2000, 2000, id.equals("get"));
		request.setMethod(method);
		// The query string comes back as the User-Agent, wrapped as %%%MyApp%%% in the recorded
		// lines.
		request.setQueryString("MyApp");
		assertTrue(request.get(1, url, 0, DemographicInfo.currentTime()));
	}

	@Test
	public void requestsRunOneAtATimeInOrderWithTheirHeadersAndResults() throws Exception {
		String address = "http://127.0.0.1:" + server.getAddress().getPort();
		send("get", "GET", address + "/ping?x=1");
		send("post", "POST", address + "/form?x=1&y=2");
		send("bare", "POST", address + "/form");
		send("missing", "GET", address + "/missing");
		send("down", "GET", "http://127.0.0.1:1/");
		// Five requests each add a started event and one result event, so ten events mean all have
		// ended.
		AppSdkTest.await(() -> events.size() == 10);

		assertEquals(1, mostOpen.get());
		String nl = System.getProperty("line.separator");
		// The reply a<br>b comes back with the <br> and the end each turned into the line
		// separator. The 404 gives a null body, and the closed port 1 goes to onError.
		String[][] results = { { "get", "get 200 a" + nl + "b" + nl }, { "post", "post 200 a" + nl + "b" + nl },
				{ "bare", "bare 200 a" + nl + "b" + nl },				{ "missing", "missing 404 null" }, { "down", "down failed" } };
		for (String[] result : results)
			assertTrue(events.toString(), events.indexOf(result[0] + " started") < events.indexOf(result[1]));
		assertEquals(0, events.indexOf("get started"));
		assertEquals("GET /ping?x=1 body= ua=%%%MyApp%%% type=text/plain dua=true", seen.get(0));
		// The POST's query moves off the path into a form-encoded body, while the GET keeps it in
		// the URI and sends text/plain.
		assertEquals("POST /form body=x=1&y=2 ua=%%%MyApp%%% type=application/x-www-form-urlencoded dua=false", seen.get(1));
		assertEquals("POST /form body= ua=%%%MyApp%%% type=application/x-www-form-urlencoded dua=false", seen.get(2));
	}
}
