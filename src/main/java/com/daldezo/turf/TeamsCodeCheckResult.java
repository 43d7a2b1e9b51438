package com.daldezo.turf;

public interface TeamsCodeCheckResult {
    /** The code is valid; event names what it joins. */
    void success(String event);
    void fail();
}
