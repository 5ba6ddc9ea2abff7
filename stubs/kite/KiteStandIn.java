/*
 * Stands in for the broker, which can't be had here: its login page and its order API, answering in
 * the JSON shapes that the KiteConnect library parses. Orders and last prices are kept in memory.
 * JDK only; start it with: java stubs/kite/KiteStandIn.java stubs/trade.properties
 * It reads API_KEY, API_SECRET and the port of API_ROOT from that settings file. Besides the
 * broker's routes, POST /market/ltp (i, last_price) moves a price and fills the SL-M orders it
 * crosses, POST /market/order places an order as a user would on the broker's own site, and
 * POST /market/outage (requests) makes that many next order-book requests fail as when the broker
 * is out of reach.
 */
package kite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;

public class KiteStandIn {

	static String apiKey, apiSecret, userId;
	static final Map<String, String> requestTokens = new HashMap<>();
	static final Set<String> accessTokens = new HashSet<>();
	static final Map<String, Double> prices = new HashMap<>();
	static final Map<String, List<Map<String, Object>>> orders = new LinkedHashMap<>();
	static long nextOrderId = 250000000001L;
	static int outages;

	static class Refused extends RuntimeException {
		final int code;
		final String type;

		Refused(int code, String type, String message) {
			super(message);
			this.code = code;
			this.type = type;
		}
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/trade.properties")) {
			settings.load(in);
		}
		apiKey = settings.getProperty("API_KEY");
		apiSecret = settings.getProperty("API_SECRET");
		int port = URI.create(settings.getProperty("API_ROOT")).getPort();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", KiteStandIn::handle);
		server.start();
		System.out.println("Broker stand-in listening on 127.0.0.1:" + port);
	}

	static synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
			Map<String, List<String>> q = form(ex.getRequestURI().getRawQuery(), new HashMap<>());
			form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
			if (path.equals("/connect/login")) {
				login(ex, q);
				return;
			}
			Object data;
			if (method.equals("POST") && path.equals("/session/token")) {
				data = session(q);
			} else if (method.equals("POST") && path.equals("/market/ltp")) {
				data = setPrice(one(q, "i"), Double.parseDouble(one(q, "last_price")));
			} else if (method.equals("POST") && path.equals("/market/order")) {
				data = Map.of("order_id", place(q));
			} else if (method.equals("POST") && path.equals("/market/outage")) {
				outages = Integer.parseInt(one(q, "requests"));
				data = Map.of("requests", outages);
			} else {
				String auth = ex.getRequestHeaders().getFirst("Authorization"), prefix = "token " + apiKey + ":";
				if (auth == null || !auth.startsWith(prefix) || !accessTokens.contains(auth.substring(prefix.length()))) {
					throw new Refused(403, "TokenException", "Incorrect `api_key` or `access_token`.");
				}
				String[] parts = path.split("/");
				if (method.equals("GET") && path.equals("/orders")) {
					if (outages > 0) {
						outages--;
						throw new Refused(503, "NetworkException", "The broker is out of reach.");
					}
					List<Object> book = new ArrayList<>();
					orders.values().forEach(history -> book.add(history.get(history.size() - 1)));
					data = book;
				} else if (method.equals("GET") && parts.length == 3 && parts[1].equals("orders")) {
					data = history(parts[2]);
				} else if (method.equals("POST") && path.equals("/orders/regular")) {
					data = Map.of("order_id", place(q));
				} else if (method.equals("PUT") && parts.length == 4 && path.startsWith("/orders/regular/")) {
					data = modify(parts[3], q);
				} else if (method.equals("GET") && path.equals("/quote/ltp")) {
					// Answers only last_price for each priced instrument, whereas Kite's LTP
					// quotes also carry instrument_token.
					Map<String, Object> quotes = new LinkedHashMap<>();
					for (String i : q.getOrDefault("i", List.of())) {
						if (prices.containsKey(i)) {
							quotes.put(i, Map.of("last_price", prices.get(i)));
						}
					}
					data = quotes;
				} else {
					throw new Refused(404, "GeneralException", "Route not found");
				}
			}
			send(ex, 200, Map.of("status", "success", "data", data));
		} catch (Refused e) {
			send(ex, e.code, Map.of("status", "error", "error_type", e.type, "message", e.getMessage()));
		} catch (Exception e) {
			send(ex, 400, Map.of("status", "error", "error_type", "InputException", "message", e.toString()));
		}
	}

	/** With the right api_key and a kfsession cookie, redirects with a fresh request token. */
	static void login(HttpExchange ex, Map<String, List<String>> q) throws IOException {
		Map<String, String> cookies = new HashMap<>();
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		for (String pair : cookie == null ? new String[0] : cookie.split(";")) {
			String[] kv = pair.trim().split("=", 2);
			cookies.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		if (apiKey.equals(one(q, "api_key")) && !cookies.getOrDefault("kfsession", "").isEmpty()) {
			String token = UUID.randomUUID().toString().replace("-", "");
			requestTokens.put(token, cookies.get("user_id"));
			ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host")
					+ "/redirect?action=login&status=success&request_token=" + token);
			ex.sendResponseHeaders(302, -1);
		} else {
			byte[] page = "<html><body><h1>Login</h1><form method=\"post\">User ID <input name=\"user_id\"> Password <input name=\"password\" type=\"password\"></form></body></html>"
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
		}
		ex.close();
	}

	static Object session(Map<String, List<String>> q) throws Exception {
		String token = one(q, "request_token");
		String checksum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
				.digest((apiKey + token + apiSecret).getBytes(StandardCharsets.UTF_8)));
		if (!apiKey.equals(one(q, "api_key")) || !requestTokens.containsKey(token) || !checksum.equals(one(q, "checksum"))) {
			throw new Refused(403, "TokenException", "Token is invalid or has expired.");
		}
		userId = requestTokens.remove(token);
		String accessToken = UUID.randomUUID().toString().replace("-", "");
		accessTokens.add(accessToken);
		System.out.println("Session for " + userId + ", access token " + accessToken);
		Map<String, Object> user = new HashMap<>();
		user.put("user_id", userId);
		user.put("api_key", apiKey);
		user.put("access_token", accessToken);
		user.put("login_time", now());
		user.put("products", List.of("CNC", "MIS"));
		user.put("exchanges", List.of("NSE", "BSE"));
		user.put("order_types", List.of("SL-M"));
		return user;
	}

	static List<Map<String, Object>> history(String orderId) {
		List<Map<String, Object>> history = orders.get(orderId);
		if (history == null) {
			throw new Refused(400, "InputException", "Couldn't find that `order_id`.");
		}
		return history;
	}

	/** Places an SL-M order; it is kept as REJECTED when its quantity or trigger can't stand. */
	static String place(Map<String, List<String>> q) {
		// Every order is recorded as SL-M and any order_type or price sent is ignored, unlike
		// Kite, which places the order type requested.
		String orderId = String.valueOf(nextOrderId++);
		Map<String, Object> order = new LinkedHashMap<>();
		order.put("order_id", orderId);
		order.put("placed_by", userId);
		order.put("variety", "regular");
		order.put("order_type", "SL-M");
		order.put("validity", "DAY");
		for (String key : List.of("exchange", "tradingsymbol", "transaction_type", "product")) {
			order.put(key, one(q, key));
		}
		order.put("quantity", Integer.parseInt(one(q, "quantity")));
		order.put("trigger_price", Double.parseDouble(one(q, "trigger_price")));
		order.put("price", 0.0);
		order.put("average_price", 0.0);
		order.put("filled_quantity", 0);
		String refusal = refusal(order);
		order.put("status", refusal == null ? "TRIGGER PENDING" : "REJECTED");
		order.put("status_message", refusal);
		order.put("exchange_timestamp", now());
		orders.put(orderId, new ArrayList<>(List.of(order)));
		return orderId;
	}

	static Object modify(String orderId, Map<String, List<String>> q) {
		List<Map<String, Object>> history = history(orderId);
		Map<String, Object> order = new LinkedHashMap<>(history.get(history.size() - 1));
		if (!"TRIGGER PENDING".equals(order.get("status"))) {
			throw new Refused(400, "OrderException", "Order is " + order.get("status") + " and can't be modified.");
		}
		if (q.containsKey("trigger_price")) {
			order.put("trigger_price", Double.parseDouble(one(q, "trigger_price")));
		}
		if (q.containsKey("quantity")) {
			order.put("quantity", Integer.parseInt(one(q, "quantity")));
		}
		String refusal = refusal(order);
		if (refusal != null) {
			throw new Refused(400, "OrderException", refusal);
		}
		order.put("exchange_timestamp", now());
		history.add(order);
		return Map.of("order_id", orderId);
	}

	/** Why an order can't stand: no quantity, or a trigger that the last price has already crossed. */
	static String refusal(Map<String, Object> order) {
		Double last = prices.get(order.get("exchange") + ":" + order.get("tradingsymbol"));
		double trigger = (Double) order.get("trigger_price");
		if ((Integer) order.get("quantity") <= 0) {
			return "Quantity should be above 0.";
		}
		if (last != null && ("BUY".equals(order.get("transaction_type")) ? trigger <= last : trigger >= last)) {
			return "Trigger price " + trigger + " is already crossed by the last price " + last + ".";
		}
		return null;
	}

	/** Sets the last price and fills every TRIGGER PENDING order of the instrument that it crosses. */
	static Object setPrice(String instrument, double price) {
		prices.put(instrument, price);
		for (List<Map<String, Object>> history : orders.values()) {
			Map<String, Object> order = history.get(history.size() - 1);
			double trigger = (Double) order.get("trigger_price");
			if ("TRIGGER PENDING".equals(order.get("status"))
					&& instrument.equals(order.get("exchange") + ":" + order.get("tradingsymbol"))
					&& ("BUY".equals(order.get("transaction_type")) ? price >= trigger : price <= trigger)) {
				Map<String, Object> filled = new LinkedHashMap<>(order);
				filled.put("status", "COMPLETE");
				filled.put("average_price", price);
				filled.put("filled_quantity", order.get("quantity"));
				filled.put("exchange_timestamp", now());
				history.add(filled);
			}
		}
		return Map.of(instrument, price);
	}

	static String one(Map<String, List<String>> q, String key) {
		List<String> values = q.get(key);
		return values == null ? null : values.get(0);
	}

	static Map<String, List<String>> form(String text, Map<String, List<String>> into) {
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				String[] kv = pair.split("=", 2);
				into.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
						.add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return into;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static void send(HttpExchange ex, int code, Object body) throws IOException {
		byte[] bytes = json(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	static String json(Object value) {
		if (value instanceof Map) {
			StringJoiner joiner = new StringJoiner(",", "{", "}");
			((Map<?, ?>) value).forEach((k, v) -> joiner.add(json(k) + ":" + json(v)));
			return joiner.toString();
		}
		if (value instanceof Collection) {
			StringJoiner joiner = new StringJoiner(",", "[", "]");
			((Collection<?>) value).forEach(v -> joiner.add(json(v)));
			return joiner.toString();
		}
		if (value == null || value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value);
		}
		return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

}
