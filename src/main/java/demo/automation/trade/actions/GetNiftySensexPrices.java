package demo.automation.trade.actions;

import com.zerodhatech.kiteconnect.KiteConnect;
import com.zerodhatech.kiteconnect.kitehttp.exceptions.KiteException;
import com.zerodhatech.models.LTPQuote;

import demo.automation.trade.TradeHome;
import demo.automation.trade.model.TradeEntries;

import java.io.IOException;
import java.util.Map;

import javafx.scene.control.TextField;

import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * Fetches the last prices of Nifty 50, Sensex and the stock in one call and shows them in the
 * window; the stock's field is the last price that the trading loop reads.
 */
public class GetNiftySensexPrices extends TradeHome {

	static Logger log = Logger.getLogger(GetNiftySensexPrices.class);

	public static void getPrices(KiteConnect kiteConnect, TradeEntries tradeEntries) {

		// Instruments and fields pair by index, so both arrays must keep the same order. The stock
		// name has to match a reply key exactly, i.e. in EXCHANGE:SYMBOL form.
		String[] instruments = { "NSE:NIFTY 50", "BSE:SENSEX", tradeEntries.getStockName() };
		TextField[] fields = { niftyTxt, sensexTxt, ltpTxt };

		try {

			Map<String, LTPQuote> quotes = kiteConnect.getLTP(instruments);

			for (int i = 0; i < instruments.length; i++) {
				// An instrument missing from the reply, or a failed call, leaves its field at the
				// last value shown.
				if (quotes.containsKey(instruments[i])) {
					fields[i].setText(String.valueOf(quotes.get(instruments[i]).lastPrice));
				}
			}

		} catch (JSONException | IOException | KiteException e) {
			log.error("Exception occured while getting prices!" + e.getMessage() + ";" + e.getCause());
			e.printStackTrace();
		}
	}

}
