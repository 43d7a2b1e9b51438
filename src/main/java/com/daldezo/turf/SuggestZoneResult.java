package com.daldezo.turf;

public interface SuggestZoneResult {
    void onSuccess();
    void onFail(SuggestZoneResult2 error);
}
