/*
 * Polls every half second to keep a stop-loss market order trailing the stock's last traded price.
 * Each tick rebuilds TradeEntries from the form, refreshes index prices, then asks TriggerOrder
 * whether the stock still has a live order and which order that is. When none is live it places an
 * opposite-side order priced from the last one seen and starts trailing; from then on each tick
 * moves the trigger once the price has run far enough. openOrder, isProcessStarted and
 * extendedOccurances carry state between ticks, and pause() ends the loop after the current tick.
 */
package demo.automation.trade;

import com.zerodhatech.kiteconnect.KiteConnect;

import demo.automation.trade.actions.GetNiftySensexPrices;
import demo.automation.trade.actions.TriggerOrder;
import demo.automation.trade.model.OpenOrderDetails;
import demo.automation.trade.model.TradeEntries;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class TradeProcess extends TradeHome implements Runnable {
	
	static Logger log = Logger.getLogger(TradeProcess.class);
	
	int i = 0;
	double progressVal = 0.0;
	/**
	 * Volatile so that a pause() made from another thread is seen at the loop's next check.
	 */
	volatile boolean running = false;
	boolean oddOrder = false;
	KiteConnect kiteConnect;
	/**
	 * Trailing moves still to be made with the extended X/Y values; reset from the form on every
	 * new placement and counted down by hasExtendedOccurances.
	 */
	int extendedOccurances = 0;
	TriggerOrder triggerOrder = new TriggerOrder();
	OpenOrderDetails openOrder = new OpenOrderDetails();
	TradeEntries tradeEntries;
	boolean isProcessStarted = false;
	boolean isFirstOrderPlaced = false;
	
	public TradeProcess(KiteConnect kiteConnect) {
		this.kiteConnect = kiteConnect;
	}

	/**
	 * Being synchronized, a second thread calling run on the same instance waits until this loop
	 * has ended.
	 */
	@Override
	public synchronized void run() {

		running = true;

		while (running) {

			// Any exception in a tick, including an interrupted sleep or an unparsable number, is
			// logged by the catch below and the loop goes on while running stays true.
			try {
				Thread.sleep(500);
				i++;

				// call to validate UI elements
				boolean isValid = validate(); 
				isValid = true;

				if (!isValid) {

					pause();
					System.out.println("--Paused--");

				} else {
					
					progressVal += 1.5;

					// get LTP for Nifty and Sensex
					GetNiftySensexPrices.getPrices(kiteConnect, tradeEntries); 
					
					// check if order in process
					boolean isStockOpen = triggerOrder.isOrderByNameOpen(kiteConnect, tradeEntries); 

					// Keeps the previous openOrder of the stock when no order with an open status is
					// found, because getOpenOrderDetail returns its last stored value.
					openOrder = triggerOrder.getOpenOrderDetail(kiteConnect, tradeEntries.getStockName());

					// Until an order of the stock has been seen there is nothing to trail or counter.
					if (openOrder == null) {
						continue;
					}
					
					System.out.println("isStockOpen=" + isStockOpen + "||isProcessStarted=" + isProcessStarted + "||"
							+ openOrder.toString() + "||" + tradeEntries.toString());
					log.info("isStockOpen=" + isStockOpen + "||isProcessStarted=" + isProcessStarted + "||"
							+ openOrder.toString() + "||" + tradeEntries.toString());
					

					// No live order means the last one seen has left the open statuses, for
					// example by executing; placeStockOrder then places the opposite side from
					// that order's history, and the order it returns is the one trailed.
					if (!isStockOpen) {

						openOrder = triggerOrder.placeStockOrder(kiteConnect, openOrder, tradeEntries,
								isFirstOrderPlaced); 
						isProcessStarted = true;
						// Each new placement restarts the count: with extended trailing on and 3
						// occurrences, the next three trigger moves use the extended X/Y before
						// the normal ones take over.
						extendedOccurances = (tradeEntries.isExtendedEnabled()
								? tradeEntries.getExtendedOccurance()
								: 0);

					}

					// Stays true once set, so after the first placement the rejection check in the
					// else branch no longer runs.
					if (isProcessStarted) {
						System.out.println(
								"isProcessStarted=" + isProcessStarted + "||extendedOccurances=" + extendedOccurances);
						double lTPValue = 0.0;
						// An empty or non-numeric price text makes Double.valueOf throw, which
						// skips the rest of the tick.
						if (ltpTxt.getText() != null) {
							lTPValue = Double.valueOf(ltpTxt.getText());
						}

						if (extendedOccurances > 0) {

							hasExtendedOccurances(lTPValue);

						} else if (extendedOccurances < 1) {

							// validate rebuilds tradeEntries on every tick, so this swap to the
							// exit quantity lasts one tick and reaches the broker only through the
							// modify call below.
							if (tradeEntries.isExitEnabled()) {
								tradeEntries.setStockQuantity(tradeEntries.getExitQuantity());
							}

							System.out.println(tradeEntries.toString());
							log.info(tradeEntries.toString());

							noExtendedOccurances(lTPValue);

						}
					} else {

						// Before any placement, a REJECTED status on the newest order in the book
						// stops the loop and asks the user to correct the values.
						boolean isStockRejected = triggerOrder.isOrderByNameRejected(kiteConnect, tradeEntries);

						if (isStockRejected) {
							pause();
							String timeStamp = new SimpleDateFormat("ddMMMyyyy_HHmmss")
									.format(Calendar.getInstance().getTime());
							statusTextArea.appendText("\nOrder rejected at " + timeStamp);
							statusTxt.setText("Order rejected! Please pause and update values");
							System.out.println("Order rejected! Please pause and update values" + tradeEntries.toString());
							log.info("Order rejected! Please pause and update values" + tradeEntries.toString());
						}
					}

				}

			} catch (Exception ex) {
				log.error("Exception occured!" + ex.getMessage() + ";" + ex.getCause());
				ex.printStackTrace();
			}

		}

	}

	/**
	 * Normal trailing: a BUY trigger is lowered by X once the price is Y or more below it, a SELL
	 * trigger raised by X once it is Y or more above. Example, BUY at 100 with Y=2 and X=1: a
	 * price of 98 compares equal to 98, so the trigger becomes 99 and is sent to the broker.
	 */
	private void noExtendedOccurances(double lTPValue) {
		
		Double adjustedPrice = 0.0;

		if (openOrder.getTransactionType().equalsIgnoreCase("BUY")) {

			double comparePrice = openOrder.getPrice() - tradeEntries.getModifyValueY();
			int compareValue = Double.compare(lTPValue, comparePrice);

			if (compareValue <= 0) {
				adjustedPrice = openOrder.getPrice() - tradeEntries.getModifyValueX();
				// The price is changed on the held order before the broker call, so it stays
				// changed even if no TRIGGER PENDING entry is found.
				openOrder.setPrice(adjustedPrice);
				openOrder = triggerOrder.autoModifyExistingOrder(kiteConnect, openOrder, tradeEntries,
						extendedOccurances);
			}

		} else {

			double comparePrice = openOrder.getPrice() + tradeEntries.getModifyValueY();
			int compareValue = Double.compare(lTPValue, comparePrice);

			if (compareValue >= 0) {
				adjustedPrice = openOrder.getPrice() + tradeEntries.getModifyValueX();
				openOrder.setPrice(adjustedPrice);
				openOrder = triggerOrder.autoModifyExistingOrder(kiteConnect, openOrder, tradeEntries,
						extendedOccurances);
			}

		}
	}
	
	/**
	 * Same comparison as noExtendedOccurances but with the extended X/Y values, and each move made
	 * uses up one extended occurrence; once they are used up, run switches to the normal values.
	 */
	private void hasExtendedOccurances(double lTPValue) {
		
		Double adjustedPrice = 0.0;
		
		if (openOrder.getTransactionType().equalsIgnoreCase("BUY")) {

			double comparePrice = openOrder.getPrice() - tradeEntries.getExtendedModifyValueY();
			int compareValue = Double.compare(lTPValue, comparePrice);

			if (compareValue <= 0) {
				adjustedPrice = openOrder.getPrice() - tradeEntries.getExtendedModifyValueX();
				openOrder.setPrice(adjustedPrice);
				openOrder = triggerOrder.autoModifyExistingOrder(kiteConnect, openOrder, tradeEntries,
						extendedOccurances);

				extendedOccurances--;
			}

		} else {

			double comparePrice = openOrder.getPrice() + tradeEntries.getExtendedModifyValueY();
			int compareValue = Double.compare(lTPValue, comparePrice);

			if (compareValue >= 0) {
				adjustedPrice = openOrder.getPrice() + tradeEntries.getExtendedModifyValueX();
				openOrder.setPrice(adjustedPrice);
				openOrder = triggerOrder.autoModifyExistingOrder(kiteConnect, openOrder, tradeEntries,
						extendedOccurances);

				extendedOccurances--;
			}

		}

	}
	
	
	public void pause() {
		running = false;
	}

	/**
	 * Reads every form field into a fresh TradeEntries; options left unselected contribute 0, and
	 * a field that does not parse throws NumberFormatException to run's catch instead of returning
	 * false.
	 */
	private boolean validate() {

		boolean isValid = true;
		
		boolean isUserPriceSelected = userRb.isSelected();
		Double userPrice = (isUserPriceSelected ? Double.valueOf(userPriceTxt.getText()) : 0.0);

		boolean isExecPriceSelected = execRb.isSelected();
		Double execPrice = 0.0;
		Integer rounded = 0;
		if (isExecPriceSelected) {
			execPrice = Double.valueOf(execPriceTxt.getText());
			rounded = Integer.parseInt(roundTxt.getText());
		}

		boolean isExtendedEnabled = extendedYesRb.isSelected();
		Double extendedXPrice = 0.0;
		Double extendedYPrice = 0.0;
		Integer extendedOccurance = 0;
		if (isExtendedEnabled) {
			extendedXPrice = Double.valueOf(extendedModifyTxtX.getText());
			extendedYPrice = Double.valueOf(extendedModifyTxtY.getText());
			extendedOccurance = Integer.parseInt(extendedTimesTxt.getText());
		}

		boolean isExitEnabled = exitYesRb.isSelected();
		Integer exitQuantity = (isExitEnabled ? Integer.valueOf(exitQtyTxt.getText()) : 0);

		if (isValid) {

			String product = (misProdRb.isSelected() ? misProdRb.getText() : cncProdRb.getText());

			tradeEntries = new TradeEntries(stockNameTxt.getText(), product,
					Integer.valueOf(quantityTxt.getText()), isUserPriceSelected, userPrice,
					execPrice, rounded, isExtendedEnabled, extendedXPrice, extendedYPrice, extendedOccurance,
					Double.valueOf(modifyTxtX.getText()), Double.valueOf(modifyTxtY.getText()), null, isExitEnabled,
					exitQuantity);

		}

		return isValid;
	}
	
	

}
