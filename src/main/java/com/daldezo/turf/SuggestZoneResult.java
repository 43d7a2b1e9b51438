/*
 * Callback for a zone suggestion: success, or failure with its SuggestZoneFailure.
 */
package com.daldezo.turf;

public interface SuggestZoneResult {
    void onSuccess();
    void onFail(SuggestZoneFailure error);
}
