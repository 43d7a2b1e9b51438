/*
 * Receives the outcome of a zone suggestion and records whether it succeeded. For each known
 * failure it posts a matching message through the host's toaster, unless it was created silent.
 */
package app.dialogs;

import app.TurfMapFragment;

import com.daldezo.turf.SuggestZoneResult;
import com.daldezo.turf.SuggestZoneFailure;

import se.turfwars.android.R;

public class SuggestZoneListener
        implements SuggestZoneResult {

    /**
     * Set by onFail and onSuccess, and read by callers after the result arrives.
     */
    public boolean succeeded = false;
    private final TurfMapFragment host;

    private boolean silent;

    public SuggestZoneListener(TurfMapFragment host, boolean silent) {
        this.host = host;

        this.silent = silent;
    }

    @Override
    public void onFail(SuggestZoneFailure error) {
        int messageId;

        // Each known failure maps to its own message. Any other value only records failure, with
        // no message even when not silent.
        switch (error) {
            case SuggestZoneCollidesWithZone:
                messageId = R.string.suggest_err_overlap;
                break;
            case SuggestZoneTooBig:
                messageId = R.string.suggest_err_large;
                break;
            case SuggestZoneTooFewPoints:
                messageId = R.string.suggest_err_draw_points;
                break;
            case SuggestZoneTooManyPoints:
                messageId = R.string.suggest_err_draw_vertexes;
                break;
            case SuggestZoneError:
                messageId = R.string.suggest_zone_error;
                break;
            case SuggestZoneNameTooLong:
                messageId = R.string.suggest_name_err_long;
                break;
            case SuggestZoneNameTooShort:
                messageId = R.string.suggest_name_err_short;
                break;
            default:
                this.succeeded = false;
                return;
        }

        // A silent listener skips the toast but still records the failure.
        if (!silent) {
            host.toaster
                    .sendAction(
                            new FormattedMessage(messageId, new Object[0]),
                            1, (byte) 4);
        }
        this.succeeded = false;
    }

    @Override
    public void onSuccess() {
        this.succeeded = true;
    }
}
