/*
 * Callback for a name change: success, or failure with its NameChangeError.
 */
package com.daldezo.turf;

public interface NameChangeResult {
    void onSuccess();
    void onFail(NameChangeError error);
}
