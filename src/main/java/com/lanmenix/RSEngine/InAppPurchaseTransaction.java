/*
 * Holds one in-app purchase's product id, transaction id, receipt and order id. The constructor
 * sets them and the getters only read them.
 */
package com.lanmenix.RSEngine;

public class InAppPurchaseTransaction {
    private String mProductId = "";
    private String mTransactionId = "";
    private String mTransactionReceipt = "";
    private String mOrderId = "";

    /**
     * Arguments are stored as given, so a null argument replaces the empty-string default.
     */
    public InAppPurchaseTransaction(String productId, String transactionId, String transactionReceipt, String orderId) {
        mProductId = productId;
        mTransactionId = transactionId;
        mTransactionReceipt = transactionReceipt;
        mOrderId = orderId;
    }
    public String getOrderId() {
        return mOrderId;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public String getTransactionReceipt() {
        return mTransactionReceipt;
    }
}
