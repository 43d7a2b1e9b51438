/*
 * Callback for an email registration that either succeeds or fails.
 */
package com.daldezo.turf;

public interface RegisterEmailResult {
    void success();
    void error();
}
