/*
 * Holds one snapshot of the form's values as passed to the constructor; after that, only the stock
 * quantity and the stock type can change, through their setters. The product and quantity
 * arguments are stored as stockProduct and stockQuantity. Numbers are boxed, so a null passes
 * through the constructor and the getter untouched and only fails where a caller unboxes it. The
 * three boolean flags are primitives and can't be null.
 */
package demo.automation.trade.model;

/**
 * The form's values for one pass of the trading loop.
 */
public class TradeEntries {

	private String stockName;
	private String stockProduct;
	private Integer stockQuantity;
	private boolean isUserPrice;
	private Double userPriceValue;
	private Double executedPriceValue;
	private Integer roundValue;
	private boolean isExtendedEnabled;
	private Double extendedModifyValueX;
	private Double extendedModifyValueY;
	private Integer extendedOccurance;
	private Double modifyValueX;
	private Double modifyValueY;
	/**
	 * Has a setter but no getter, so outside code sees it only in toString.
	 */
	private String stockType;
	private boolean isExitEnabled;
	private Integer exitQuantity;

	/**
	 * Many neighbouring arguments share a type, such as the Double pairs X and Y, so swapping two
	 * of them still compiles; keep call sites in this order.
	 */
	public TradeEntries(String stockName, String product, Integer quantity, boolean isUserPrice,
			Double userPriceValue, Double executedPriceValue, Integer roundValue, boolean isExtendedEnabled,
			Double extendedModifyValueX, Double extendedModifyValueY, Integer extendedOccurance, Double modifyValueX,
			Double modifyValueY, String stockType, boolean isExitEnabled, Integer exitQuantity) {
		super();
		this.stockName = stockName;
		this.stockProduct = product;
		this.stockQuantity = quantity;
		this.isUserPrice = isUserPrice;
		this.userPriceValue = userPriceValue;
		this.executedPriceValue = executedPriceValue;
		this.roundValue = roundValue;
		this.isExtendedEnabled = isExtendedEnabled;
		this.extendedModifyValueX = extendedModifyValueX;
		this.extendedModifyValueY = extendedModifyValueY;
		this.extendedOccurance = extendedOccurance;
		this.modifyValueX = modifyValueX;
		this.modifyValueY = modifyValueY;
		this.stockType = stockType;
		this.isExitEnabled = isExitEnabled;
		this.exitQuantity = exitQuantity;
	}

	public String getStockName() {
		return stockName;
	}

	public String getStockProduct() {
		return stockProduct;
	}

	public Integer getStockQuantity() {
		return stockQuantity;
	}

	public void setStockQuantity(Integer stockQuantity) {
		this.stockQuantity = stockQuantity;
	}

	public boolean isUserPrice() {
		return isUserPrice;
	}

	public Double getUserPriceValue() {
		return userPriceValue;
	}

	public Double getExecutedPriceValue() {
		return executedPriceValue;
	}

	public Integer getRoundValue() {
		return roundValue;
	}

	public boolean isExtendedEnabled() {
		return isExtendedEnabled;
	}

	public Double getExtendedModifyValueX() {
		return extendedModifyValueX;
	}

	public Double getExtendedModifyValueY() {
		return extendedModifyValueY;
	}

	public Integer getExtendedOccurance() {
		return extendedOccurance;
	}

	public Double getModifyValueX() {
		return modifyValueX;
	}

	public Double getModifyValueY() {
		return modifyValueY;
	}

	public void setStockType(String stockType) {
		this.stockType = stockType;
	}

	public boolean isExitEnabled() {
		return isExitEnabled;
	}

	public Integer getExitQuantity() {
		return exitQuantity;
	}

	@Override
	public String toString() {
		return "TradeEntries [stockName=" + stockName + ", stockProduct=" + stockProduct + ", stockQuantity="
				+ stockQuantity + ", isUserPrice=" + isUserPrice + ", userPriceValue=" + userPriceValue
				+ ", executedPriceValue=" + executedPriceValue + ", roundValue=" + roundValue
				+ ", isExtendedEnabled=" + isExtendedEnabled + ", extendedModifyValueX=" + extendedModifyValueX
				+ ", extendedModifyValueY=" + extendedModifyValueY + ", extendedOccurance=" + extendedOccurance
				+ ", modifyValueX=" + modifyValueX + ", modifyValueY=" + modifyValueY + ", stockType=" + stockType
				+ ", isExitEnabled=" + isExitEnabled + ", exitQuantity=" + exitQuantity + "]";
	}

}
