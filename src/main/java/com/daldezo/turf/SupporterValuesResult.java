/*
 * Callback that receives the list of supporter values once they are loaded.
 */
package com.daldezo.turf;

import java.util.List;

public interface SupporterValuesResult {
    void done(List<Supporter> values);
}
