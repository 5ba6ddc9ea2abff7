/*
 * Builds the JavaFX trading form and signs in at the broker, keeping the controls, the session
 * client and the running loop in static fields that other classes read. start creates each
 * control, pairs the radio buttons and lays out one labeled row per grid line. It shows the window
 * and then calls signIn with the settings path. signIn loads the settings and redirects the
 * library's base URL. It follows the login redirects by hand until a request_token appears and
 * exchanges it for an access token on kiteConnect. Start hands that kiteConnect to a new
 * TradeProcess on a daemon thread, and Pause asks the latest one to pause.
 */
package demo.automation.trade;

import com.zerodhatech.kiteconnect.KiteConnect;
import com.zerodhatech.kiteconnect.Routes;
import com.zerodhatech.kiteconnect.kitehttp.exceptions.KiteException;
import com.zerodhatech.models.User;

import demo.automation.trade.validations.AccessKeys;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

/**
 * The window: the trading form, Start and Pause, the price fields and the status. At start it reads
 * the settings file (first argument, default trade.properties) and signs in at the broker.
 */
public class TradeHome extends Application {

	static Logger log = Logger.getLogger(TradeHome.class);

	/**
	 * Static so that code in other classes, such as the subclass GetNiftySensexPrices, reaches the
	 * controls without an instance; each stays null until start has run.
	 */
	public static TextField stockNameTxt, quantityTxt, userPriceTxt, execPriceTxt, roundTxt, extendedModifyTxtX,
			extendedModifyTxtY, extendedTimesTxt, exitQtyTxt, modifyTxtX, modifyTxtY, ltpTxt, niftyTxt, sensexTxt,
			statusTxt;
	public static RadioButton misProdRb, cncProdRb, userRb, execRb, extendedYesRb, exitYesRb;
	public static TextArea statusTextArea;
	/**
	 * Set by every signIn from MOCK; a missing key or any text other than true gives false.
	 */
	public static boolean isMock = false;
	/**
	 * Both are replaced before the login requests, so a login that fails after that point leaves
	 * kiteConnect as a fresh client with no access token.
	 */
	static AccessKeys accessKeys;
	static KiteConnect kiteConnect;
	static Button startBtn, pauseBtn;
	static TradeProcess tradeProcess;

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) {

		stockNameTxt = new TextField();
		quantityTxt = new TextField();
		misProdRb = new RadioButton("MIS");
		cncProdRb = new RadioButton("CNC");
		group(misProdRb, cncProdRb);
		userRb = new RadioButton("User price");
		userPriceTxt = new TextField();
		execRb = new RadioButton("Executed price +/-");
		execPriceTxt = new TextField();
		roundTxt = new TextField();
		group(execRb, userRb);
		extendedYesRb = new RadioButton("Yes");
		RadioButton extendedNoRb = new RadioButton("No");
		group(extendedNoRb, extendedYesRb);
		extendedModifyTxtX = new TextField();
		extendedModifyTxtY = new TextField();
		extendedTimesTxt = new TextField();
		exitYesRb = new RadioButton("Yes");
		RadioButton exitNoRb = new RadioButton("No");
		group(exitNoRb, exitYesRb);
		exitQtyTxt = new TextField();
		modifyTxtX = new TextField();
		modifyTxtY = new TextField();
		niftyTxt = new TextField();
		sensexTxt = new TextField();
		ltpTxt = new TextField();
		statusTxt = new TextField();
		statusTextArea = new TextArea();
		startBtn = new Button("Start");
		pauseBtn = new Button("Pause");

		// Each press builds a new TradeProcess on the current kiteConnect, and tradeProcess
		// afterwards points only at this newest loop. The daemon thread won't keep the JVM alive
		// once the window closes.
		startBtn.setOnAction(e -> {
			tradeProcess = new TradeProcess(kiteConnect);
			Thread loop = new Thread(tradeProcess);
			loop.setDaemon(true);
			loop.start();
			statusTxt.setText("Started");
		});
		pauseBtn.setOnAction(e -> {
			if (tradeProcess != null) {
				tradeProcess.pause();
				statusTxt.setText("Paused");
			}
		});

		GridPane grid = new GridPane();
		grid.setHgap(8);
		grid.setVgap(6);
		grid.setPadding(new Insets(10));
		row(grid, "Stock (EXCHANGE:SYMBOL)", stockNameTxt);
		row(grid, "Quantity", quantityTxt);
		row(grid, "Product", misProdRb, cncProdRb);
		row(grid, "Order price", userRb, userPriceTxt);
		row(grid, "", execRb, execPriceTxt, new Label("Round"), roundTxt);
		row(grid, "Extended", extendedYesRb, extendedNoRb, new Label("X"), extendedModifyTxtX, new Label("Y"),
				extendedModifyTxtY, new Label("Times"), extendedTimesTxt);
		row(grid, "Exit", exitYesRb, exitNoRb, new Label("Quantity"), exitQtyTxt);
		row(grid, "Modify", new Label("X"), modifyTxtX, new Label("Y"), modifyTxtY);
		row(grid, "", startBtn, pauseBtn);
		row(grid, "Nifty 50", niftyTxt, new Label("Sensex"), sensexTxt, new Label("LTP"), ltpTxt);
		row(grid, "Status", statusTxt);
		grid.add(statusTextArea, 0, grid.getRowCount(), 2, 1);

		stage.setTitle("Trade");
		stage.setScene(new Scene(grid));
		stage.show();

		List<String> args = getParameters().getRaw();
		signIn(args.isEmpty() ? "trade.properties" : args.get(0));
	}

	/**
	 * One ToggleGroup per pair keeps the pairs independent. The first argument starts selected,
	 * which gives MIS, executed price, and No for both Extended and Exit.
	 */
	private static void group(RadioButton selected, RadioButton other) {
		ToggleGroup group = new ToggleGroup();
		selected.setToggleGroup(group);
		other.setToggleGroup(group);
		selected.setSelected(true);
	}

	/**
	 * Puts the label in column 0 and the controls, in an HBox, in column 1 of the row at
	 * getRowCount, which is the first empty one.
	 */
	private static void row(GridPane grid, String label, Node... nodes) {
		HBox box = new HBox(6, nodes);
		box.setAlignment(Pos.CENTER_LEFT);
		grid.addRow(grid.getRowCount(), new Label(label), box);
	}

	/**
	 * Reads the settings, points the library at API_ROOT and signs in: the login request with the
	 * cookie, its redirects up to the one that carries request_token, then the session.
	 */
	static void signIn(String settingsPath) {

		try {

			Properties settings = new Properties();
			try (FileInputStream in = new FileInputStream(settingsPath)) {
				settings.load(in);
			}
			accessKeys = new AccessKeys(settings.getProperty("API_KEY"), settings.getProperty("API_SECRET"),
					settings.getProperty("USER_ID"), settings.getProperty("ACCESS_TOKEN"),
					settings.getProperty("HTTP_COOKIE"), settings.getProperty("HTTP_PATH"),
					settings.getProperty("HTTP_AUTHORITY"), settings.getProperty("HTTP_METHOD"),
					settings.getProperty("HTTP_SCHEME"));
			isMock = Boolean.parseBoolean(settings.getProperty("MOCK"));
			// Rewrites the library's private static base URL, so every later library request goes
			// to API_ROOT.
			Field rootUrl = Routes.class.getDeclaredField("_rootUrl");
			rootUrl.setAccessible(true);
			rootUrl.set(null, settings.getProperty("API_ROOT"));
			kiteConnect = new KiteConnect(accessKeys.getAPI_KEY());

			// The default HttpClient follows no redirects, so the loop reads each Location itself.
			// Only the first hop uses HTTP_METHOD, later hops are GET, and every hop sends the
			// cookie.
			HttpClient client = HttpClient.newHttpClient();
			URI uri = URI.create(accessKeys.getHTTP_SCHEME() + "://" + accessKeys.getHTTP_AUTHORITY()
					+ accessKeys.getHTTP_PATH());
			String method = accessKeys.getHTTP_METHOD();
			// A response without Location, such as a 200 page, throws with its status code. The
			// catch then shows it as Sign-in failed: java.lang.IllegalStateException: no
			// request_token (HTTP 200).
			while (uri.getRawQuery() == null || !uri.getRawQuery().contains("request_token=")) {
				HttpResponse<Void> response = client.send(HttpRequest.newBuilder(uri)
						.method(method, HttpRequest.BodyPublishers.noBody())
						.header("Cookie", accessKeys.getHTTP_COOKIE()).build(), HttpResponse.BodyHandlers.discarding());
				String location = response.headers().firstValue("Location").orElseThrow(
						() -> new IllegalStateException("no request_token (HTTP " + response.statusCode() + ")"));
				uri = uri.resolve(location);
				method = "GET";
			}

			String requestToken = null;
			// 14 is the length of request_token=; if the key appears twice, the last value wins.
			for (String pair : uri.getRawQuery().split("&")) {
				if (pair.startsWith("request_token=")) {
					requestToken = URLDecoder.decode(pair.substring(14), StandardCharsets.UTF_8);
				}
			}

			User user = kiteConnect.generateSession(requestToken, accessKeys.getAPI_SECRET());
			// The access token goes into both accessKeys and kiteConnect so that later calls
			// through either carry it.
			accessKeys.setACCESS_TOKEN(user.accessToken);
			kiteConnect.setAccessToken(user.accessToken);
			kiteConnect.setUserId(user.userId);
			statusTxt.setText("Signed in as " + user.userId);
			log.info("Signed in as " + user.userId);

		} catch (KiteException e) {
			// The library keeps its text in the message field. No exception leaves signIn, so the
			// window stays up with the cause in the status.
			statusTxt.setText("Sign-in failed: " + e.message);
			log.error("Sign-in failed: " + e.message);
		} catch (Exception e) {
			statusTxt.setText("Sign-in failed: " + e);
			log.error("Sign-in failed: " + e);
		}
	}

}
