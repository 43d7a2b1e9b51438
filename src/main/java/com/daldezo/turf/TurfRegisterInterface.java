/*
 * Two void callbacks, one for a cancelled registration and one for a completed one.
 */
package com.daldezo.turf;

public interface TurfRegisterInterface {
    void userCancelled();
    void onRegistered();
}
