/*
 * Wraps the broker client calls the trailing loop needs: placing an opposite-side SL-M order
 * priced from the previous order's fill, moving a live order's trigger, finding a stock's live
 * order, and checking for rejection. Each method splits the stock name on the colon as
 * EXCHANGE:SYMBOL, so a name without one throws ArrayIndexOutOfBoundsException. Status lines go to
 * the statusTextArea inherited from TradeHome, and the static openOrder carries the last found
 * order across calls and instances.
 */
package demo.automation.trade.actions;

import com.zerodhatech.kiteconnect.KiteConnect;
import com.zerodhatech.kiteconnect.kitehttp.exceptions.KiteException;
import com.zerodhatech.kiteconnect.utils.Constants;
import com.zerodhatech.models.Order;
import com.zerodhatech.models.OrderParams;

import demo.automation.trade.TradeHome;
import demo.automation.trade.model.OpenOrderDetails;
import demo.automation.trade.model.TradeEntries;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class TriggerOrder extends TradeHome{

	static Logger log = Logger.getLogger(TriggerOrder.class);
	public static SimpleDateFormat exchangeDateTime = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
	/**
	 * Shadowed by the openOrder parameter in placeStockOrder and autoModifyExistingOrder, so only
	 * getOpenOrderDetail reads or writes it.
	 */
	static OpenOrderDetails openOrder;

	public OpenOrderDetails placeStockOrder(KiteConnect kiteConnect, OpenOrderDetails openOrder,
			TradeEntries tradeEntries, boolean firstEntry) {

		String stockName = tradeEntries.getStockName();
		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();

		OrderParams orderParams = new OrderParams();
		orderParams.quantity = tradeEntries.getStockQuantity();
		orderParams.orderType = Constants.ORDER_TYPE_SLM;
		orderParams.tradingsymbol = name;
		orderParams.product = tradeEntries.getStockProduct();
		orderParams.exchange = exchange;
		// The new order takes the opposite side of the previous one: a BUY leads to a SELL and
		// anything else to a BUY.
		orderParams.transactionType = (openOrder.getTransactionType().equalsIgnoreCase("BUY") ? Constants.TRANSACTION_TYPE_SELL : Constants.TRANSACTION_TYPE_BUY);
		orderParams.validity = Constants.VALIDITY_DAY;

		try {
			
			// The last history entry gives the fill price and the account, status and timestamp
			// copied below; an empty history throws an index error, which is not among the caught
			// types and reaches the caller.
			List<Order> orders = kiteConnect.getOrderHistory(openOrder.getOrderId());
			
			double avgPrice = 0.0;
			
			if(!tradeEntries.isUserPrice()) {
				
				if(tradeEntries.getRoundValue().intValue() > 0) {

					// Rounds the fill to the nearest multiple of the round value: 101.7 with round
					// 5 gives 101.7/5=20.34, rounded to 20, times 5 = 100; a BUY then triggers at
					// 100 plus the executed-price offset, a SELL at 100 minus it.
					int roundedValue = (int) (tradeEntries.getRoundValue().intValue() * 
							(Math.round(Double.valueOf(orders.get(orders.size()-1).averagePrice) 
									/ tradeEntries.getRoundValue().intValue())));
					
					if(orderParams.transactionType.equalsIgnoreCase("BUY")) {
						avgPrice = roundedValue + tradeEntries.getExecutedPriceValue();
					} else {
						avgPrice = roundedValue - tradeEntries.getExecutedPriceValue();
					}
					
					
				} else {
					
					if(orderParams.transactionType.equalsIgnoreCase("BUY")) {
						avgPrice = Double.valueOf(orders.get(orders.size()-1).averagePrice) + tradeEntries.getExecutedPriceValue();
					} else {
						avgPrice = Double.valueOf(orders.get(orders.size()-1).averagePrice) - tradeEntries.getExecutedPriceValue();
					}
				}
				
			} else {
				// A user price is used as the trigger as it stands, with no rounding or offset.
				avgPrice = tradeEntries.getUserPriceValue(); 
			}

			orderParams.triggerPrice = avgPrice;
			Order order = kiteConnect.placeOrder(orderParams, Constants.VARIETY_REGULAR);
			
			// Reassigns the parameter, pairing the new order's id and parameters with the account,
			// status and timestamp of the previous order's last entry.
			openOrder = new OpenOrderDetails(orderParams.exchange, orderParams.tradingsymbol, order.orderId,
					orderParams.product, orderParams.quantity, orders.get(orders.size()-1).accountId,
					orderParams.transactionType, orders.get(orders.size()-1).status, orders.get(orders.size()-1).exchangeTimestamp,
					orderParams.triggerPrice);
			
			statusTextArea.appendText("\nNew Order:" + orderParams.transactionType + "|Qty=" + orderParams.quantity
					+ "|Price" + orderParams.triggerPrice + "|Time=" + orders.get(orders.size()-1).exchangeTimestamp);
			
		
		} catch (JSONException | IOException | KiteException e) {
			log.error("Exception occured while placing order!" + e.getMessage() + ";" + e.getCause());
			e.printStackTrace();
		}

		return openOrder;
	}

	/**
	 * Sends openOrder's current price as the new trigger, so callers set that price first.
	 * Quantity comes from tradeEntries, so an exit quantity applies here, and the rest from
	 * openOrder. In mock mode no call is made and the passed order is returned unchanged.
	 */
	public OpenOrderDetails autoModifyExistingOrder(KiteConnect kiteConnect, OpenOrderDetails openOrder,
			TradeEntries tradeEntries, int extendedTimes) {

		String stockName = tradeEntries.getStockName();
		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();

		OrderParams orderParams = new OrderParams();
		orderParams.quantity = tradeEntries.getStockQuantity();
		orderParams.orderType = Constants.ORDER_TYPE_SLM;
		orderParams.tradingsymbol = openOrder.getStockName();
		orderParams.product = openOrder.getProduct();
		orderParams.exchange = openOrder.getExchange();
		orderParams.transactionType = openOrder.getTransactionType();
		orderParams.validity = Constants.VALIDITY_DAY;

		try {

			if(!TradeHome.isMock) {
				List<Order> orders = kiteConnect.getOrderHistory(openOrder.getOrderId());
				// Walks the history from the last entry back and modifies at the first TRIGGER
				// PENDING entry; each later entry passed over logs a could-not-modify line, and
				// with none found no modify is sent.
				for (int i = orders.size()-1; i >= 0; i--) {
					if(orders.get(i).status.equalsIgnoreCase(OrderStatuses.orderTriggerPending)) {
						orderParams.triggerPrice = openOrder.getPrice().doubleValue();
						kiteConnect.modifyOrder(openOrder.getOrderId(), orderParams, Constants.VARIETY_REGULAR);
						
						// The returned order carries that entry's id, account, status and
						// timestamp together with the new trigger.
						openOrder = new OpenOrderDetails(orderParams.exchange, orderParams.tradingsymbol, orders.get(i).orderId,
								orderParams.product, orderParams.quantity, orders.get(i).accountId,
								orderParams.transactionType, orders.get(i).status, orders.get(i).exchangeTimestamp,
								orderParams.triggerPrice);
						
						statusTextArea.appendText("\nOrder Modified:" + orderParams.transactionType + "|Qty=" + orderParams.quantity
								+ "|Price" + orderParams.triggerPrice +"|Times=" + extendedTimes +  "|Time=" + orders.get(orders.size()-1).exchangeTimestamp);
						
						break;
					} else {
						log.info("Could not modify order - " + openOrder.getOrderId());
						System.out.println("Could not modify order - " + openOrder.getOrderId());
						continue;
					}
				} 
			}
			
		} 
		catch (JSONException | IOException | KiteException e) {
			log.error("Exception occured while auto modifying existing record" + e.getMessage() + ";" + e.getCause());
			e.printStackTrace();
		}

		return openOrder;
	}

	/**
	 * Returns the last matching order with an open status, or the value from the previous call
	 * when none matches and that value is of the same stock (else null); broker errors are ignored
	 * in the same way.
	 */
	public OpenOrderDetails getOpenOrderDetail(KiteConnect kiteConnect, String stockName) {

		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();
		
		// Mock mode builds the same OPEN BUY order on every call without contacting the broker.
		if(isMock) {
			openOrder = new OpenOrderDetails(exchange, name, "orderId", "MIS", 1, "XABCD", "BUY", "OPEN", new Date(), 12.5);
		} else {
		
			List<String> openOrderNames = OrderStatuses.getOpenOrderNames();
	
			try {
	
				List<Order> orders = kiteConnect.getOrders();
	
				for (int i = 0; i < orders.size(); i++) {
	
					if (exchange.equalsIgnoreCase(orders.get(i).exchange)
							&& name.equalsIgnoreCase(orders.get(i).tradingSymbol)) {
	
						for (int j = 0; j < openOrderNames.size(); j++) {
	
							if (openOrderNames.get(j).equalsIgnoreCase(orders.get(i).status)) {
	
								// Kept in the static field, so it survives into later calls and is
								// shared by every TriggerOrder instance.
								openOrder = new OpenOrderDetails(orders.get(i).exchange, orders.get(i).tradingSymbol,
										orders.get(i).orderId, orders.get(i).product, Integer.valueOf(orders.get(i).quantity),
										orders.get(i).accountId, orders.get(i).transactionType, orders.get(i).status,
										orders.get(i).exchangeTimestamp, Double.valueOf(orders.get(i).triggerPrice));
							}
						}
					}
				}
	
			} catch (JSONException | IOException | KiteException e) {}
		}
		
		// An order stored for another stock is no order of this one.
		if (openOrder != null && !(exchange.equalsIgnoreCase(openOrder.getExchange())
				&& name.equalsIgnoreCase(openOrder.getStockName()))) {
			return null;
		}

		return openOrder;
	}

	/**
	 * Returns true if any order of the stock in the book is REJECTED, not just the newest; broker
	 * errors give false.
	 */
	public static boolean isOrderRejected(KiteConnect kiteConnect, String stockName) {

		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();

		boolean isRejected = false;

		try {

			List<Order> orders = kiteConnect.getOrders();

			for (int i = 0; i < orders.size(); i++) {

				if (exchange.equalsIgnoreCase(orders.get(i).exchange)
						&& name.equalsIgnoreCase(orders.get(i).tradingSymbol)
						&& OrderStatuses.orderRejected.equalsIgnoreCase(orders.get(i).status)) {

					isRejected = true;

				}
			}

		} catch (JSONException | IOException | KiteException e) {}

		return isRejected;
	}
	
	/**
	 * Looks only at the last order in the book and, when it is this stock's rejection, records its
	 * side in tradeEntries; an empty book throws an index error to the caller.
	 */
	public boolean isOrderByNameRejected(KiteConnect kiteConnect, TradeEntries tradeEntries) {

		String stockName = tradeEntries.getStockName();
		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();

		boolean isRejected = false;

		try {

			List<Order> orders = kiteConnect.getOrders();
			if (exchange.equalsIgnoreCase(orders.get(orders.size()-1).exchange)
					&& name.equalsIgnoreCase(orders.get(orders.size()-1).tradingSymbol)
					&& orders.get(orders.size()-1).status.equalsIgnoreCase(OrderStatuses.orderRejected)) {
				
				isRejected = true;
				tradeEntries.setStockType(orders.get(orders.size()-1).transactionType);
				
			}

		} catch (JSONException | IOException | KiteException e) {
			log.error("Exception occured - order rejected:" + e.getMessage() + ";" + e.getCause());
			e.printStackTrace();
		}
		
		// Mock mode still queries the broker but forces the side to BUY afterwards.
		if(isMock) {
			tradeEntries.setStockType("BUY");
		}

		return isRejected;
	}

	/**
	 * Any order of the stock with an open status makes this true; the side of each such order is
	 * written to tradeEntries, so the last one in the book wins.
	 */
	public synchronized boolean isOrderByNameOpen(KiteConnect kiteConnect, TradeEntries tradeEntries) {

		String stockName = tradeEntries.getStockName();
		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();

		boolean isOpen = false;

		List<String> openOrderNames = OrderStatuses.getOpenOrderNames();

		try {
			
			List<Order> orders = kiteConnect.getOrders();

			for (int i = 0; i < orders.size(); i++) {

				if (exchange.equalsIgnoreCase(orders.get(i).exchange)
						&& name.equalsIgnoreCase(orders.get(i).tradingSymbol)) {

					for (int j = 0; j < openOrderNames.size(); j++) {

						if (openOrderNames.get(j).equalsIgnoreCase(orders.get(i).status)) {
							
							isOpen = true;
							
							System.out.println("Status=" + orders.get(i).status + "||||type==" + orders.get(i).transactionType);
							log.info("Status=" + orders.get(i).status + "||||type==" + orders.get(i).transactionType);
							tradeEntries.setStockType(orders.get(i).transactionType);
						}
					}
				}
			}

		} catch (JSONException | IOException | KiteException e) {
			// Without the order book it is not known whether the order is still live.
			throw new IllegalStateException(e);
		}
		
		// Whatever the book said, mock mode leaves BUY as the side.
		if(isMock) {
			tradeEntries.setStockType("BUY");
		}

		return isOpen;
	}

}
