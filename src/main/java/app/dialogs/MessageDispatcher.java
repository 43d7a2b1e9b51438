/*
 * Routes game messages to the user through the map fragment: notices are posted on the event bus,
 * messages open a dialog chosen by an int type, and actions are passed to the hosting activity's
 * showToast. Bus posts and dialogs run through the fragment's runIfVisible, and notices are
 * dropped outright when the fragment is not resumed.
 */
package app.dialogs;

import com.google.android.gms.maps.Projection;

import app.TurfMapFragment;
import app.dialog.ActionDialog;
import app.dialog.AlertDialog2;
import app.dialog.EventFlashDialog;
import app.dialog.MessageDialog;
import app.dialog.NormalDialog;
import app.dialog.RankDialog;
import app.dialog.RoundFinishedDialog;
import app.events.Badge;
import app.events.BusProvider;
import app.events.Notification;

import se.turfwars.android.R;

public class MessageDispatcher
{
	public Projection projection = null;

	private final TurfMapFragment activity;

	public MessageDispatcher(final TurfMapFragment fragment)
	{
		this.activity = fragment;
	}

	private void postUpdate(final int id, final int type)
	{
		// Checked before the notification is built, so a notice sent while not resumed is never
		// posted.
		if (!activity.isResumedFlag())
			return;

		// The third argument is the same byte for both notice kinds; only the type differs, 0 from
		// postNotice and 1 from postLongNotice.
		final Notification event = new Notification(id, type, (byte) 7);

		activity.runIfVisible(new Runnable()
		{
			@Override
			public void run()
			{
				BusProvider.getBus().post(event);
			}
		});
	}

	public void applyStatus(final Badge badge)
	{
		// addRegion's boolean result tells applyRouteChange whether the settings changed.
		final boolean updated = activity.settings.addRegion(badge);

		activity.mapStateManager.applyRouteChange(badge, updated);
	}

	public void postLongNotice(final int id)
	{
		postUpdate(id, 1);
	}

	public void showMessage(final int type, final String title, final String message)
	{
		activity.runIfVisible(new Runnable()
		{
			@Override
			public void run()
			{
				// Types 0, 1, 5, 6, 7 and 21 each pick their own dialog; 20 and every other value
				// fall through to an ActionDialog with an OK button. Type 7 shows only the
				// message, without the title.
				switch (type)
				{
				case 0:
					new NormalDialog(activity, title, message).showDialog();
					break;

				case 1:
					new RankDialog(activity, title, message).showDialog();
					break;

				case 5:
					new RoundFinishedDialog(activity, title, message).showDialog();
					break;

				case 6:
					new MessageDialog(activity, title, message, activity.activity.getString(R.string.ok), -1).showDialog();
					break;

				case 7:
					new EventFlashDialog(activity, message).showDialog();
					break;

				case 20:
					new ActionDialog(activity, title, message, activity.activity.getString(R.string.ok)).showDialog();
					break;

				case 21:
					new AlertDialog2(activity, title, message).showDialog();
					break;

				default:
					new ActionDialog(activity, title, message, activity.activity.getString(R.string.ok)).showDialog();
				}
			}
		});
	}

	public void postNotice(final int id)
	{
		postUpdate(id, 0);
	}

	public void sendAction(final FormattedMessage msg, final int context, final byte option)
	{
		// Same as dispatchAction with interactive set to true.
		dispatchAction(msg, context, option, true);
	}

	public void dispatchAction(final FormattedMessage msg, final int context, final byte option, final boolean interactive)
	{
		activity.activity.showToast(msg, context, option, interactive);
	}
}
