/*
 * Delivers one search result as two lists, one of zone ids and one of user ids.
 */
package com.daldezo.turf;

import java.util.List;

public interface TurfSearchResult {
    void onResult(final List<Integer> zoneIds, final List<Integer> userIds);
}
