/*
 * Static helpers that pass scroll limits and a source view straight to an AccessibilityRecord. The
 * source can be a virtual child of the view, named by its descendant id.
 */
package app.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityRecord;

public abstract class AccessibilityRecordHelper {
    public static void setMaxScrollX(AccessibilityRecord record, int maxScrollX) {
        record.setMaxScrollX(maxScrollX);
    }

    public static void setMaxScrollY(AccessibilityRecord record, int maxScrollY) {
        record.setMaxScrollY(maxScrollY);
    }

    public static void setSource(AccessibilityRecord record, View source, int virtualDescendantId) {
        record.setSource(source, virtualDescendantId);
    }
}
