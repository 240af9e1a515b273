/*
 * Stand-in for the Facebook Graph API, which can't be had here: a small HTTPS server on 127.0.0.1
 * that the tests start on a free port and point the Facebook SDK at. It serves only what the hooks'
 * jobs call, with real state: an access token is given a new user id the first time it is seen;
 * app requests are stored for their recipients; scores and feed posts are stored.
 */
package com.dalrodex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GraphApiServer implements HttpHandler {

	private static final Pattern VERSION = Pattern.compile("^/(v\\d+\\.\\d+/)?");
	private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\".*?\r\n\r\n(.*?)(\r\n)?$", Pattern.DOTALL);

	private final HttpsServer mServer;
	private final Map<String, String> mUserByToken = new HashMap<String, String>();
	private final Map<String, String> mSenderByRequest = new HashMap<String, String>();
	private final Map<String, List<String>> mRecipientsByRequest = new LinkedHashMap<String, List<String>>();
	private final Map<String, Long> mScoreByUser = new HashMap<String, Long>();
	private final Map<String, String> mPostById = new HashMap<String, String>();
	private long mNextId = 100001;

	/** Serves HTTPS with the key in a PKCS12 key store on a free port of 127.0.0.1. */
	public GraphApiServer(String keyStorePath, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStorePath)) {
			keyStore.load(in, password.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		mServer.createContext("/", this);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The user id that a token was given, or null for a token never seen. */
	public synchronized String userOf(String token) {
		return mUserByToken.get(token);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = VERSION.matcher(exchange.getRequestURI().getPath()).replaceFirst("");
		Map<String, String> params = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		readBody(exchange, params);
		boolean post = "POST".equals(exchange.getRequestMethod()) || "POST".equalsIgnoreCase(params.get("method"));
		String token = params.get("access_token");
		if (token == null) {
			respond(exchange, 400, error("An active access token must be used to query information about the current user.", 2500));
			return;
		}
		// Any token not seen before is accepted and given the next id, while the real Graph API
		// rejects a token it did not issue.
		String user = mUserByToken.get(token);
		if (user == null) {
			user = String.valueOf(mNextId++);
			mUserByToken.put(token, user);
		}
		String[] parts = path.split("/");
		String last = parts[parts.length - 1];
		String[] detail = path.split("_");
		List<String> detailRecipients = path.matches("\\d+_\\d+") ? mRecipientsByRequest.get(detail[0]) : null;
		if (path.equals("me")) {
			respond(exchange, 200, "{\"id\":" + quote(user) + "}");
		} else if (last.equals("apprequests") && post) {
			List<String> recipients = new ArrayList<String>();
			if (!parts[0].equals("me")) {
				recipients.add(parts[0]);
			}
			if (params.get("to") != null) {
				recipients.addAll(Arrays.asList(params.get("to").split(",")));
			}
			String request = String.valueOf(mNextId++);
			mSenderByRequest.put(request, user);
			mRecipientsByRequest.put(request, recipients);
			respond(exchange, 200, "{\"request\":" + quote(request) + ",\"to\":" + array(recipients) + "}");
		} else if (last.equals("apprequests")) {
			List<String> data = new ArrayList<String>();
			// Requests are never removed, as this server has no delete path, while the real Graph
			// API lets a recipient delete one.
			for (Map.Entry<String, List<String>> request : mRecipientsByRequest.entrySet()) {
				if (request.getValue().contains(user)) {
					data.add(details(request.getKey() + "_" + user));
				}
			}
			respond(exchange, 200, "{\"data\":" + data + "}");
		} else if (last.equals("scores") && post && params.get("score") != null) {
			mScoreByUser.put(user, Long.valueOf(params.get("score")));
			respond(exchange, 200, "true");
		} else if (last.equals("feed") && post) {
			String id = user + "_" + (mNextId++);
			mPostById.put(id, params.get("message"));
			respond(exchange, 200, "{\"id\":" + quote(id) + "}");
		} else if (detailRecipients != null && detailRecipients.contains(detail[1])) {
			respond(exchange, 200, details(path));
		} else {
			// Only the paths above are served and any other gets this error, while the real Graph
			// API has many more endpoints.
			respond(exchange, 400, error("Unsupported " + exchange.getRequestMethod() + " request: /" + path, 100));
		}
	}

	/** A request as its recipient sees it: "<request>_<recipient>", with the sender's id. */
	private String details(String id) {
		return "{\"id\":" + quote(id) + ",\"from\":{\"id\":" + quote(mSenderByRequest.get(id.split("_")[0])) + "}}";
	}

	private static void readBody(HttpExchange exchange, Map<String, String> params) throws IOException {
		byte[] raw = readAll(exchange.getRequestBody());
		if (raw.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			raw = readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
		}
		String body = new String(raw, StandardCharsets.UTF_8);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.contains("boundary=")) {
			String boundary = type.substring(type.indexOf("boundary=") + 9);
			for (String part : body.split(Pattern.quote("--" + boundary))) {
				Matcher m = PART.matcher(part);
				if (m.find()) {
					params.put(m.group(1), m.group(2));
				}
			}
		} else {
			parse(body, params);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	private static void parse(String form, Map<String, String> params) throws IOException {
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static String error(String message, int code) {
		return "{\"error\":{\"message\":" + quote(message) + ",\"type\":\"OAuthException\",\"code\":" + code + "}}";
	}

	private static String array(List<String> values) {
		List<String> quoted = new ArrayList<String>();
		for (String value : values) {
			quoted.add(quote(value));
		}
		return quoted.toString();
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void respond(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
