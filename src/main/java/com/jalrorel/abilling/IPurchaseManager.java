package com.jalrorel.abilling;

import java.util.Hashtable;

/**
 * A store's purchase manager, as the engine's billing extension drives it.
 */
public interface IPurchaseManager {

    /**
     * Starts the manager: events go to listener; config holds the GID, VRFYURL and PRDCTS settings.
     */
    boolean start(IPurchaseEventListener listener, String params, String config);

    /**
     * Ends the connection to the store.
     */
    void stop();

    /**
     * Whether the store is connected.
     */
    boolean isStarted();

    /**
     * Asks for the configured products' details, answered by handleSkuDetails.
     */
    void requestProductsInfo();

    /**
     * Starts buying a product; the outcome comes as purchase events.
     */
    boolean addPurchase(String productId, int quantity, Hashtable<String, String> extra);

    void finishTransaction(Object transaction);
}
