package com.torvetia.app.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Wraps one URLConnection for a single request, built fresh in each AppRequest.execute.
 */
class AppRequestManager$HttpConnection {
	final AppRequestManager manager;
	private String method = "GET";
	private String charset = "";
	private int operation = 0;
	private URLConnection connection = null;
	private String body = "";

	public AppRequestManager$HttpConnection(AppRequestManager mgrObj, String reqURL, int connectTimeout, int readTimeout, String reqType, String appString, boolean includeDeviceAgent) {
		manager = mgrObj;
		method = "GET";
		body = "";
		connection = null;
		charset = "";
		operation = 0;

		String httpUrl = reqURL;

		try {
			method = reqType;
			charset = Charset.defaultCharset().displayName(Locale.getDefault());

			if (method != null && method.equalsIgnoreCase("POST")) {
				String httpURL[] = reqURL.split("\\?");
				httpUrl = httpURL[0];
				body = httpURL.length > 1 ? httpURL[1] : "";
			}

			URL url = new URL(httpUrl);

			connection = url.openConnection();
			if (connection != null) {
				String urlDomain = url.getHost();

				String finalDominName = "";
				URL expectedURLObj = connection.getURL();
				if (expectedURLObj != null)
					finalDominName = expectedURLObj.getHost();

				// If the hosts differ, this returns before the timeouts and headers are set.
				if (finalDominName != null && urlDomain != null && !finalDominName.isEmpty() && !urlDomain.isEmpty()) {
					if (!finalDominName.equals(urlDomain)) {
						manager.logger.logCode(9, 'E', "HTTP connection was redirected. Verify connection sign in");
						return;
					}
				}

				connection.setRequestProperty("Accept-Charset", charset);

				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(readTimeout);

				if (includeDeviceAgent) {
					connection.setRequestProperty("X-Device-User-Agent", manager.userAgent);
				}

				// A null appString falls back to the device agent. A non-empty one is wrapped in
				// three percent signs on each side, so "abc" becomes "%%%abc%%%". An empty one is
				// sent as is.
				String ua = null;
				if (appString == null)
					ua = manager.userAgent;
				else if (!appString.isEmpty())
					ua = String.format("%%%%%%%s%%%%%%", appString);
				else
					ua = appString;

				connection.setRequestProperty("User-Agent", ua);
			}
		} catch (MalformedURLException ecc) {
			manager.logger.logExceptionCode(ecc, 9, 'E', "HTTP client creation failed. Malformated URL(%s)", httpUrl);
		} catch (IOException ee) {
			manager.logger.logExceptionCode(ee, 9, 'E', "HTTP client creation failed");
		} catch (Exception ie) {
			manager.logger.logExceptionCode(ie, 9, 'E', "HTTP client creation failed");
		}
	}

	final AppRequestManager$HttpResponse execute(int operationCode) throws IOException {
		if (connection == null) {
			throw new IllegalStateException("No connection object to execute HTTP GET");
		}
		// The cast requires an http or https URL. The method and doOutput must be set before
		// getOutputStream, because that call connects, and the method can't change once connected.
		try {
			((HttpURLConnection) connection).setRequestMethod(method);

			if (method != null && method.equalsIgnoreCase("GET")) {
				connection.setRequestProperty("Content-Type", "text/plain");
				// operation records GET (1) or POST (2) for readResponse. Any other method leaves
				// it at 0, and readResponse throws.
				operation = 1;
				connection.setDoInput(true);
			} else if (method != null && method.equalsIgnoreCase("POST")) {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				operation = 2;
				connection.setDoOutput(true);

				Writer httpWriter = new OutputStreamWriter(connection.getOutputStream(), Charset.defaultCharset());
				PrintWriter outWriter = new PrintWriter(httpWriter);
				outWriter.print(body);
				outWriter.flush();
				outWriter.close();
				httpWriter.close();
			}
			// For a POST this has no effect, since getOutputStream already connected. For a GET it
			// opens the connection.
			connection.connect();

			// The whole body is read here, before the finally disconnects.
			AppRequestManager$HttpResponse response = readResponse();
			return response;
		} finally {
			((HttpURLConnection) connection).disconnect();
		}
	}

	private AppRequestManager$HttpResponse readResponse() throws IOException {

		String body = null;

		if (connection == null)
			throw new IllegalStateException("There is no HTTP connection object");

		if (operation == 0)
			throw new IllegalStateException("HTTP operation was not set yet");

		InputStream in = null;
		InputStreamReader ir = null;
		BufferedReader br = null;

		// getResponseCode returns -1 when the reply is not valid HTTP.
		int status = ((HttpURLConnection) connection).getResponseCode();
		if (status < 0) {
			throw new IOException("Could not retrieve response code from HttpUrlConnection");
		}

		// For example: "HTTP/1.1:200-OK".
		String statusLine = "HTTP/1.1:" + status + "-" + ((HttpURLConnection) connection).getResponseMessage();
		Map<String, List<String>> tmpMap = null;
		if (status < 200) {
			manager.logger.log('D', "Request information - %s", statusLine);
		} else if (status < 300) {
			manager.logger.log('D', "Request succeeded - %s", statusLine);
		} else if (status < 400) {
			manager.logger.logCode(9, 'E', "Request failed due to relocation/redirect error - %s", statusLine);

			// Headers are kept only for 301, 302 and 303; otherwise they are null.
			if ((status == HttpURLConnection.HTTP_MOVED_PERM) || (status == HttpURLConnection.HTTP_MOVED_TEMP) || (status == HttpURLConnection.HTTP_SEE_OTHER))
				tmpMap = ((HttpURLConnection) connection).getHeaderFields();
		} else if (status < 500) {
			manager.logger.logCode(9, 'E', "Request failed due to client error - %s", statusLine);
		} else if (status < 600) {
			manager.logger.logCode(9, 'E', "Request failed due to server error - %s", statusLine);
		} else {
			manager.logger.logCode(9, 'E', "Request failed due to unknown error - %s", statusLine);
		}

		try {
			// The body is read only for statuses below 300; otherwise it stays null.
			if (status < 300) {
				in = connection.getInputStream();
				ir = new InputStreamReader(in, Charset.defaultCharset());
				br = new BufferedReader(ir);
				String newLine = System.getProperty("line.separator");

				if (newLine == null)
					newLine = "\n";

				StringBuilder response = new StringBuilder();
				String line = "";

				while ((line = br.readLine()) != null) {
					response.append(line);
					response.append(newLine);
				}

				// Replace HTML line breaks with the line separator
				final String lineBreak = "<br>";
				// Every line, including the last, gets a separator. With "\n", the body "a<br>b"
				// becomes "a\nb\n".
				int foundIdx = response.indexOf(lineBreak);

				// Matching is case-sensitive, and the search resumes after the inserted separator.
				while (foundIdx != -1) {
					response.replace(foundIdx, foundIdx + lineBreak.length(), newLine);
					foundIdx = response.indexOf(lineBreak, foundIdx + newLine.length());
				}

				body = response.toString();
			}
		} catch (Exception ie) {
			// A read failure is logged, and the status is still returned with a null body.
			manager.logger.logExceptionCode(ie, 9, 'E', "Failed to access request response");
		} finally {
			try {
				if (in != null)
					in.close();

				if (ir != null)
					ir.close();

				if (br != null)
					br.close();
			} catch (Exception ioe) {
				manager.logger.logExceptionCode(ioe, 9, 'E', "Failed closing resources");
			}

			// Reset so that a further readResponse fails unless execute sets the operation again.
			operation = 0;
		}

		AppRequestManager$HttpResponse objectResponse = new AppRequestManager$HttpResponse(status, body, tmpMap);
		return objectResponse;
	}
}
