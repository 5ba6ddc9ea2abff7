/*
 * Drives the program end to end. The broker server from stubs/kite starts on a free port, and
 * TradeHome is launched on a daemon thread with a temporary settings copy aimed at it. Tests set
 * the form through fx on the JavaFX thread and move prices and place orders through the server's
 * /market routes. They check results through the signed-in kiteConnect, waiting with passes and
 * waitFor instead of fixed delays. One window, server and session serve all tests, so each uses
 * its own symbol, and the loop is paused after each.
 */
package demo.automation.trade;

import static org.junit.jupiter.api.Assertions.*;

import com.zerodhatech.kiteconnect.kitehttp.exceptions.KiteException;
import com.zerodhatech.models.Order;

import demo.automation.trade.actions.TriggerOrder;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs through the window that TradeHome opens, the real KiteConnect library and the broker
 * stand-in of stubs/, started in this JVM on a free port.
 */
class TradeHomeTest extends TradeHome {

	static String settings, root;

	@BeforeAll
	static void startStandInAndWindow() throws Exception {
		// Binding port 0 lets the OS pick a free port, which is read and then released for the
		// server to bind.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		root = "http://127.0.0.1:" + port;
		settings = settingsWith("");
		kite.KiteStandIn.main(new String[] { settings });
		Thread window = new Thread(() -> Application.launch(TradeHome.class, settings));
		window.setDaemon(true);
		window.start();
		waitFor(() -> statusTxt != null && statusTxt.getText().startsWith("Signed in as AB1234"));
	}

	static String settingsWith(String extra) throws Exception {
		Path file = Files.createTempFile("trade", ".properties");
		Files.writeString(file, Files.readString(Path.of("stubs/trade.properties"))
				.replace("127.0.0.1:8765", root.substring(7)) + extra);
		return file.toString();
	}

	@AfterEach
	void pauseTheLoop() throws Exception {
		fx(pauseBtn::fire);
		assertTrue(loopEnded());
	}

	@Test
	void startShowsTheForm() {
		assertTrue(startBtn.getScene().getWindow().isShowing());
		assertSame(startBtn.getScene(), stockNameTxt.getScene());
		assertSame(startBtn.getScene(), statusTextArea.getScene());
		assertTrue(misProdRb.isSelected() && execRb.isSelected() && !extendedYesRb.isSelected());
	}

	@Test
	void signInCarriesTheTokenAndAWrongCookieSaysWhy() throws Exception {
		assertFalse(accessKeys.getACCESS_TOKEN().isEmpty());
		assertNotNull(orders());
		// A cookie without kfsession makes the server answer with its login page instead of a
		// redirect. Signing in again with the normal settings restores the session that later
		// tests use.
		signIn(settingsWith("HTTP_COOKIE=user_id=AB1234\n"));
		assertEquals("Sign-in failed: java.lang.IllegalStateException: no request_token (HTTP 200)", statusTxt.getText());
		signIn(settings);
		assertEquals("Signed in as AB1234", statusTxt.getText());
	}

	@Test
	void trailingMovesTheTriggerOnBothSides() throws Exception {
		firstOrder("TRAIL", 1);
		form("NSE:TRAIL", "1", "2", "0", "2");
		startLoop();
		// Price 95 fills the SELL at 95. After the drop to 93 the BUY must be pending at 94;
		// filling it at 94 and rising to 97 must then leave a SELL pending at 96.
		price("NSE:TRAIL", 95);
		price("NSE:TRAIL", 93);
		waitFor(() -> pendingAt("TRAIL", "BUY", 94));
		price("NSE:TRAIL", 94);
		price("NSE:TRAIL", 97);
		waitFor(() -> statusTextArea.getText().contains("Order Modified:SELL|Qty=1|Price96.0"));
		assertTrue(pendingAt("TRAIL", "SELL", 96));
	}

	@Test
	void extendedStepsComeFirstThenRegularStepsWithTheExitQuantity() throws Throwable {
		firstOrder("EXT", 2);
		form("NSE:EXT", "2", "5", "0", "2");
		fx(() -> {
			extendedYesRb.setSelected(true);
			extendedModifyTxtX.setText("3");
			extendedModifyTxtY.setText("1");
			extendedTimesTxt.setText("1");
			exitYesRb.setSelected(true);
			exitQtyTxt.setText("1");
		});
		startLoop();
		price("NSE:EXT", 95);
		waitFor(() -> pendingAt("EXT", "BUY", 96));
		// The server appends each modification to the order's history, so the history reads as
		// trigger x quantity per step. The BUY is placed at 100 for 2, moved to 97 by the extended
		// step, then to 96 by a regular step with the exit quantity of 1.
		List<Order> history = kiteConnect.getOrderHistory(pending("EXT").orderId);
		assertEquals("100x2 97x2 96x1",
				history.stream().map(o -> o.triggerPrice + "x" + o.quantity).collect(Collectors.joining(" ")));
	}

	@Test
	void counterOrderTriggerIsTheRoundedAveragePlusOffsetOrTheUserPrice() throws Exception {
		price("NSE:ROUND", 1250);
		order("ROUND", "SELL", 1, 1240);
		form("NSE:ROUND", "1", "1", "5", "50");
		startLoop();
		price("NSE:ROUND", 1238.6);
		waitFor(() -> statusTextArea.getText().contains("New Order:BUY|Qty=1|Price1241.0"));
		assertTrue(pendingAt("ROUND", "BUY", 1241));
		passes(2);
		// The next two order-book reads fail with 503. Three passes later there must still be only
		// the SELL and the one BUY, so failed reads place no duplicate.
		post("/market/outage", "requests=2");
		passes(3);
		assertEquals(2, orders().stream().filter(o -> o.tradingSymbol.equals("ROUND")).count());
		fx(() -> {
			userRb.setSelected(true);
			userPriceTxt.setText("1230");
		});
		price("NSE:ROUND", 1241);
		waitFor(() -> pendingAt("ROUND", "SELL", 1230));
	}

	@Test
	void rejectedLastOrderStopsTheLoop() throws Exception {
		firstOrder("REJ", 1);
		// A BUY trigger of 90 under the last price 100 is stored as REJECTED and becomes the
		// stock's latest order.
		order("REJ", "BUY", 1, 90);
		form("NSE:REJ", "1", "2", "0", "2");
		fx(startBtn::fire);
		waitFor(() -> statusTxt.getText().equals("Order rejected! Please pause and update values"));
		assertTrue(loopEnded());
	}

	@Test
	void pauseStopsTheLoopAndLeavesTheOrder() throws Exception {
		firstOrder("PAUSE", 1);
		form("NSE:PAUSE", "1", "2", "0", "2");
		startLoop();
		fx(pauseBtn::fire);
		assertTrue(loopEnded());
		assertTrue(pendingAt("PAUSE", "SELL", 95));
		// NEXT has a price but no order, so a new loop on it must place nothing.
		price("NSE:NEXT", 100);
		form("NSE:NEXT", "1", "2", "0", "2");
		startLoop();
		assertTrue(orders().stream().noneMatch(o -> o.tradingSymbol.equals("NEXT")));
	}

	@Test
	void pricesFillTheFields() throws Exception {
		price("NSE:NIFTY 50", 21500.5);
		price("BSE:SENSEX", 71000.25);
		firstOrder("PRICE", 1);
		form("NSE:PRICE", "1", "2", "0", "2");
		startLoop();
		waitFor(() -> niftyTxt.getText().equals("21500.5") && sensexTxt.getText().equals("71000.25")
				&& ltpTxt.getText().equals("100.0"));
	}

	@Test
	void mockModeSendsNoOrder() throws Exception {
		signIn(settingsWith("MOCK=true\n"));
		firstOrder("MOCK", 1);
		form("NSE:MOCK", "1", "2", "0", "2");
		startLoop();
		price("NSE:MOCK", 95);
		passes(4);
		fx(pauseBtn::fire);
		assertTrue(loopEnded());
		signIn(settings);
		assertEquals(1, orders().stream().filter(o -> o.tradingSymbol.equals("MOCK")).count());
	}

	@Test
	void isOrderRejectedSeesAnyRejectionOfTheStock() throws Exception {
		price("NSE:ANYREJ", 100);
		order("ANYREJ", "SELL", 1, 105);
		order("ANYREJ", "SELL", 1, 95);
		// The SELL at 105, above the price 100, is rejected, while the later one at 95 stands. One
		// rejection among the stock's orders is enough even when it isn't the latest.
		assertTrue(TriggerOrder.isOrderRejected(kiteConnect, "NSE:ANYREJ"));
		assertFalse(TriggerOrder.isOrderRejected(kiteConnect, "NSE:PAUSE"));
	}

	@Test
	void nonNumericFieldSkipsThePassAndTheLoopGoesOn() throws Exception {
		firstOrder("BAD", 1);
		form("NSE:BAD", "1", "5", "0", "50");
		startLoop();
		// With abc in the executed-price field, the fill at 95 gets no counter order for three
		// passes. Once the field reads 5, the BUY appears at 100.
		fx(() -> execPriceTxt.setText("abc"));
		price("NSE:BAD", 95);
		passes(3);
		assertNull(pending("BAD"));
		fx(() -> execPriceTxt.setText("5"));
		waitFor(() -> pendingAt("BAD", "BUY", 100));
	}

	/** Price 100 and an open SELL order at 95, placed by the user at the broker. */
	static void firstOrder(String symbol, int quantity) throws Exception {
		price("NSE:" + symbol, 100);
		order(symbol, "SELL", quantity, 95);
	}

	/**
	 * Selects executed price and No for Extended and Exit each time, so choices from earlier tests
	 * don't carry over; modify X is always 1.
	 */
	static void form(String stock, String quantity, String execPrice, String round, String modifyY) throws Exception {
		fx(() -> {
			stockNameTxt.setText(stock);
			quantityTxt.setText(quantity);
			execRb.setSelected(true);
			execPriceTxt.setText(execPrice);
			roundTxt.setText(round);
			extendedYesRb.setSelected(false);
			exitYesRb.setSelected(false);
			modifyTxtX.setText("1");
			modifyTxtY.setText(modifyY);
		});
	}

	static void price(String instrument, double price) throws Exception {
		// The instrument is URL-encoded because names such as NSE:NIFTY 50 hold a space and a
		// colon.
		post("/market/ltp", "i=" + URLEncoder.encode(instrument, StandardCharsets.UTF_8) + "&last_price=" + price);
	}

	static void order(String symbol, String type, int quantity, double trigger) throws Exception {
		post("/market/order", "exchange=NSE&product=MIS&tradingsymbol=" + symbol + "&transaction_type=" + type
				+ "&quantity=" + quantity + "&trigger_price=" + trigger);
	}

	static void post(String path, String form) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(root + path))
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
	}

	static List<Order> orders() throws Exception {
		try {
			return kiteConnect.getOrders();
		} catch (KiteException e) {
			// Rewrapped with the library's message field so that callers get a plain Exception
			// carrying the broker's text.
			throw new Exception(e.message);
		}
	}

	static Order pending(String symbol) throws Exception {
		return orders().stream()
				.filter(o -> o.tradingSymbol.equals(symbol) && o.status.equals("TRIGGER PENDING")).findFirst().orElse(null);
	}

	static boolean pendingAt(String symbol, String type, double trigger) throws Exception {
		Order order = pending(symbol);
		// triggerPrice comes as text and is parsed before the exact comparison.
		return order != null && order.transactionType.equals(type) && Double.parseDouble(order.triggerPrice) == trigger;
	}

	/** Start, then one whole pass, so that the loop has seen the stock's open order. */
	static void startLoop() throws Exception {
		fx(startBtn::fire);
		passes(2);
	}

	static void passes(int count) throws Exception {
		// The target is fixed at call time from the loop's pass counter i, so the wait is for
		// count further passes.
		int target = tradeProcess.i + count;
		waitFor(() -> tradeProcess.i >= target);
	}

	/** The loop holds its own lock for as long as it runs. */
	static boolean loopEnded() throws Exception {
		// The helper thread can only enter once the loop releases tradeProcess's monitor. If it is
		// still alive after 5 s, the loop is still running.
		Thread lock = new Thread(() -> {
			synchronized (tradeProcess) {
			}
		});
		lock.start();
		lock.join(5000);
		return !lock.isAlive();
	}

	static void fx(Runnable action) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// Controls are changed on the JavaFX thread. If action throws, the latch never opens and
		// the assertion fails after 5 s.
		Platform.runLater(() -> {
			action.run();
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	static void waitFor(Callable<Boolean> outcome) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		// Polls every 100 ms for up to 15 s; an exception from the condition ends the wait at
		// once.
		while (!outcome.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

}
