/*
 * Holds the order status strings as the broker's order book reports them and picks out the ones
 * that count as a live order.
 */
package demo.automation.trade.actions;

import java.util.ArrayList;

public class OrderStatuses {
	
	public static final String orderComplete = "COMPLETE";
	public static final String orderRejected = "REJECTED";
	public static final String orderCancelled = "CANCELLED";
	public static final String orderOpen = "OPEN";
	public static final String orderRequestReceived = "PUT ORDER REQUEST RECEIVED";
	public static final String orderValidationPending = "VALIDATION PENDING";
	public static final String orderModifyPending = "MODIFY PENDING";
	public static final String orderModifyValPending = "MODIFY VALIDATION PENDING";
	public static final String orderCancelPending = "CANCEL PENDING";
	public static final String orderAfterMrktReqReceived = "AFTER MARKET ORDER REQ RECEIVED";
	public static final String orderTriggerPending = "TRIGGER PENDING";
	public static final String orderModified = "MODIFIED";

	
	
	/**
	 * Builds a new list on each call with OPEN, MODIFIED and TRIGGER PENDING; any other status,
	 * including the pending states above, is read as not open by TriggerOrder.
	 */
	public static ArrayList<String> getOpenOrderNames(){
		
		ArrayList<String> validOrders = new ArrayList<String>();
				
		validOrders.add(orderOpen);
		validOrders.add(orderModified);
		validOrders.add(orderTriggerPending);
		
		
		return validOrders;
	}
	
	

}
