/*
 * Holds a string resource id and its format arguments, and resolves them only when getText is
 * given a Context.
 */
package app.dialogs;

import android.content.Context;

/**
 * Like R.string.something.
 *
 * But late-formatted for holding in attributes too.
 */
public class FormattedMessage {

    private final Object[] formatArgs;
    private final int resId;

    public FormattedMessage() {
        this.resId = 0;
        this.formatArgs = null;
    }

    public FormattedMessage(int resId, Object... formatArgs) {
        this.resId = resId;
        this.formatArgs = formatArgs;
    }

    public String getText(Context ctx) {
        // Resource id 0 marks an empty message, which is what the default constructor yields.
        if (resId == 0)
            return "";

        return ctx.getString(resId, formatArgs);
    }
}
