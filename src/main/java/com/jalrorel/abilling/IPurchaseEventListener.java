package com.jalrorel.abilling;

/**
 * Receives a purchase manager's answers.
 */
public interface IPurchaseEventListener {

    /**
     * A purchase's outcome; state: 1 success, 2 failed, 3 restored, 5 failed verify.
     */
    void handlePurchaseEvent(int store, String productId, int quantity, int state,
            String transactionId, String receipt);

    /**
     * The products' details as records.
     */
    void handleSkuDetails(int store, String details);
}
