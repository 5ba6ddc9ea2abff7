/*
 * Holds one broker order as a plain value. The ten-argument constructor fills every field, the
 * empty one leaves them all null, and afterwards only price can change, through setPrice.
 * Quantity, account, status and exchange timestamp have no getter, so outside code sees them only
 * in toString.
 */
package demo.automation.trade.model;

import java.util.Date;

/**
 * One order of a stock at the broker; price is the order's trigger price.
 */
public class OpenOrderDetails {

	private String exchange;
	private String stockName;
	private String orderId;
	private String product;
	private Integer quantity;
	private String accountId;
	private String transactionType;
	private String status;
	private Date exchangeTimestamp;
	/**
	 * Boxed, so getPrice returns null for an order built with the empty constructor, and unboxing
	 * that into a double throws.
	 */
	private Double price;

	public OpenOrderDetails() {
		super();
	}

	public OpenOrderDetails(String exchange, String stockName, String orderId, String product, Integer quantity,
			String accountId, String transactionType, String status, Date exchangeTimestamp, Double price) {
		super();
		this.exchange = exchange;
		this.stockName = stockName;
		this.orderId = orderId;
		this.product = product;
		this.quantity = quantity;
		this.accountId = accountId;
		this.transactionType = transactionType;
		this.status = status;
		this.exchangeTimestamp = exchangeTimestamp;
		this.price = price;
	}

	public String getExchange() {
		return exchange;
	}

	public String getStockName() {
		return stockName;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getProduct() {
		return product;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	/**
	 * Prints all ten fields, with null ones shown as the text null.
	 */
	@Override
	public String toString() {
		return "OpenOrderDetails [exchange=" + exchange + ", stockName=" + stockName + ", orderId=" + orderId
				+ ", product=" + product + ", quantity=" + quantity + ", accountId=" + accountId
				+ ", transactionType=" + transactionType + ", status=" + status + ", exchangeTimestamp="
				+ exchangeTimestamp + ", price=" + price + "]";
	}

}
