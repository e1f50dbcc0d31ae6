// Stand-in for the vendor's servers (channel list, push messages, statistics, ad reports, ad exchange):
// one loopback HTTP server; channels, push and ad-exchange answers come from the data files beside it.
package com.selnofen.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class VendorServer {

	private final HttpServer server;
	private final Map<String, byte[]> bodies = new HashMap<String, byte[]>();
	private final Map<String, String> types = new HashMap<String, String>();
	private final Map<String, Map<String, String>> headers = new HashMap<String, Map<String, String>>();
	private final Map<String, byte[]> lastBodies = new HashMap<String, byte[]>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> statisticsEvents = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> adReports = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean refuseStatistics;

	private VendorServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	public static VendorServer start() {
		try {
			return new VendorServer();
		} catch (IOException e) {
			throw new IllegalStateException("vendor server stand-in: " + e, e);
		}
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	/** Serves body at path from now on (GET, with Range: bytes=a-b answered 206). */
	public void serve(String path, byte[] body, String contentType) {
		synchronized (bodies) {
			bodies.put(path, body);
			types.put(path, contentType);
		}
	}

	public void setRefuseStatistics(boolean refuse) {
		refuseStatistics = refuse;
	}

	public List<String> getStatisticsEvents() {
		synchronized (statisticsEvents) {
			return new ArrayList<String>(statisticsEvents);
		}
	}

	public List<String> getAdReports() {
		synchronized (adReports) {
			return new ArrayList<String>(adReports);
		}
	}

	/** Each request so far as "METHOD path?query". */
	public List<String> getRequests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/** Headers of the last request to path (names case-insensitive, repeated values joined by ","), or null. */
	public Map<String, String> getHeaders(String path) {
		synchronized (headers) {
			return headers.get(path);
		}
	}

	/** Body of the last request to path, or null. */
	public byte[] lastBody(String path) {
		synchronized (lastBodies) {
			return lastBodies.get(path);
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = readAll(exchange.getRequestBody());
		Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
			StringBuilder value = new StringBuilder();
			for (String v : e.getValue()) {
				value.append(value.length() == 0 ? "" : ",").append(v);
			}
			map.put(e.getKey(), value.toString());
		}
		synchronized (headers) {
			headers.put(path, map);
		}
		synchronized (lastBodies) {
			lastBodies.put(path, body);
		}
		requests.add(method + " " + path + (query == null ? "" : "?" + query));

		byte[] served;
		String type;
		synchronized (bodies) {
			served = bodies.get(path);
			type = types.get(path);
		}
		if (served != null) {
			sendRange(exchange, served, type);
		} else if ("/channels".equals(path)) {
			sendFile(exchange, "stubs/server/channels.json");
		} else if ("/push".equals(path)) {
			sendFile(exchange, "stubs/server/push.json");
		} else if ("/hdt".equals(path)) {
			sendFile(exchange, "stubs/server/hdt.json");
		} else if ("/stats".equals(path)) {
			String event = new String(body, "UTF-8");
			if (refuseStatistics) {
				System.out.println("[VendorServer] statistics event refused: " + event);
				send(exchange, 500, "refused".getBytes("UTF-8"), "text/plain");
			} else {
				statisticsEvents.add(event);
				System.out.println("[VendorServer] statistics event: " + event);
				send(exchange, 200, "ok".getBytes("UTF-8"), "text/plain");
			}
		} else if ("/ad".equals(path)) {
			adReports.add(query == null ? "" : query);
			System.out.println("[VendorServer] ad report: " + query);
			send(exchange, 200, "ok".getBytes("UTF-8"), "text/plain");
		} else {
			send(exchange, 404, "not found".getBytes("UTF-8"), "text/plain");
		}
	}

	private void sendFile(HttpExchange exchange, String name) throws IOException {
		send(exchange, 200, Files.readAllBytes(new File(name).toPath()), "application/json; charset=utf-8");
	}

	private void sendRange(HttpExchange exchange, byte[] body, String type) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			send(exchange, 200, body, type);
			return;
		}
		String[] bounds = range.substring(6).split("-", 2);
		int from = Integer.parseInt(bounds[0].trim());
		int to = bounds.length > 1 && bounds[1].trim().length() > 0
				? Math.min(Integer.parseInt(bounds[1].trim()), body.length - 1) : body.length - 1;
		if (from >= body.length || from > to) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
			send(exchange, 416, new byte[0], type);
			return;
		}
		byte[] part = new byte[to - from + 1];
		System.arraycopy(body, from, part, 0, part.length);
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		send(exchange, 206, part, type);
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
