/*
 * Callback for a teams registration that either succeeds or fails.
 */
package com.daldezo.turf;

public interface TeamsRegisterResult {
    void success();
    void fail();
}
