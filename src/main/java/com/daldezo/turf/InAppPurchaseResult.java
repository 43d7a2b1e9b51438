/*
 * Callback for an in-app purchase check; it declares only error.
 */
package com.daldezo.turf;

public interface InAppPurchaseResult {
    void error();
}
