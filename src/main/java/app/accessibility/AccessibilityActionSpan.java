/*
 * Link text that, when clicked, runs one accessibility action on a stored node. The bundle it
 * passes carries this span's id, so the action handler can tell which span was clicked.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilityActionSpan extends ClickableSpan {

    private final int actionId;
    private final androidx.core.view.accessibility.AccessibilityNodeInfoCompat delegate;
    private final int spanId;

    public AccessibilityActionSpan(int spanId, androidx.core.view.accessibility.AccessibilityNodeInfoCompat delegate, int actionId) {
        this.spanId = spanId;
        this.delegate = delegate;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View widget) {
        Bundle args = new Bundle();
        // The span id travels under this fixed key; whatever handles the action must read the same
        // key.
        args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        this.delegate.performAction(this.actionId, args);
    }
}
