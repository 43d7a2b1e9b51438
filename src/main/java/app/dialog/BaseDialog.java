package app.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daldezo.turf.android.dialogs.TurfDialogInterface;

import app.TurfMapFragment;
import app.dialogs.AppUtils;
import app.dialogs.ImmersiveDialog;
import app.dialogs.ZoneOverlay;
import app.events.Badge;
import app.events.BusProvider;
import app.events.MapTarget;
import app.events.Zone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import se.turfwars.android.R;

/**
 * Base for the app's dialogs. Subclasses build the window in setup(), usually through show(), and
 * bind views in fill(). Callers only use showDialog(), which hands the work to the fragment to
 * run.
 */
public abstract class BaseDialog implements TurfDialogInterface {

	/**
	 * Weak references, so being registered for orientation updates never keeps a closed dialog
	 * alive. Iterating requires holding the list's own lock, as notifyOrientationChanged does.
	 */
	private static final List<WeakReference<TurfDialogInterface>> openDialogs = Collections.synchronizedList(
			new ArrayList<>());
	protected final TurfMapFragment act;
	protected ImmersiveDialog dialog = null;
	protected View view = null;
	protected String hint;
	protected Runnable onShown;
	protected String inputText = "";
	private ActionDialog nextDialog;

	/**
	 * If inflation throws, the error is only printed and view stays null. setup/fill then fail
	 * inside display() and the dialog is not shown.
	 */
	public BaseDialog(TurfMapFragment act, int resource) {

		this.act = act;
		try {
			view = act.getLayoutInflater().inflate(resource, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order matters. setup() must create the dialog before fill() wires listeners that dismiss it.
	 * onShown runs only after show(), so code that polls isShowing() sees true. Any exception is
	 * logged and swallowed.
	 */
	private void display() {

		try {

			setup();
			fill();
			dialog.show();
			if (onShown != null)
				onShown.run();
		} catch (Exception e) {

			Log.e("Bad", "Something bad happened", e);
		}
	}

	private void postOnUi(Runnable r) {

		act.enqueueUiAction(r);
	}

	/**
	 * Forwards the new orientation to every dialog still reachable.
	 */
	public static void notifyOrientationChanged(int orientation) {

		synchronized (openDialogs) {
			// Dialogs that were garbage collected are dropped from the list
			for (final Iterator<WeakReference<TurfDialogInterface>> i = openDialogs.iterator(); i.hasNext(); ) {
				final TurfDialogInterface d = i.next().get();
				if (d != null) {
					d.setOrientationChanges(orientation);
				} else {
					i.remove();
				}
			}
		}
	}

	protected void show(final Object style, final boolean cancelable) {

		createDialog(style, cancelable, false);
	}

	/**
	 * A non-null style must be an Integer resource id, or the cast throws. Every call registers
	 * this dialog in openDialogs again.
	 */
	protected void createDialog(final Object style, final boolean cancelable, final boolean fullscreen) {

		int dialogStyle = R.style.turf_dialog;
		if (fullscreen) {
			dialogStyle = R.style.turf_dialog_fullscreen;
		}
		if (style != null) {
			dialog = new ImmersiveDialog(act.activity, dialogStyle, (Integer) style);
		} else {
			dialog = new ImmersiveDialog(act.activity, dialogStyle);
		}

		if (fullscreen) {
			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		}

		dialog.setContentView(view);
		// Applies the current orientation right away, so a dialog created after a rotation starts
		// in the right state.
		setOrientationChanges(act.activity.getOrientation());
		dialog.setCancelable(cancelable);

		openDialogs.add(new WeakReference<>(this));
	}

	public void dismissIfShowing() {

		if (isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Dismisses the alert opened by showAlert and ignores any failure. The reference is cleared
	 * either way, so only one nested alert is tracked.
	 */
	protected void dismissNested() {

		if (nextDialog != null) {
			try {
				nextDialog.dismissIfShowing();
			} catch (Exception e) {
			}
			nextDialog = null;
		}
	}

	abstract void setup();

	abstract void fill();

	public View inflate(int resource) {

		return inflateWith(resource, null);
	}

	public View inflateWith(int resource, ViewGroup parent) {

		return LayoutInflater.from(act.activity).inflate(resource, parent, false);
	}

	public boolean isShowing() {

		return dialog != null && dialog.isShowing();
	}

	/**
	 * Fills zone_list with one row per zone. Android may pass back an earlier row view for reuse.
	 */
	protected void setupZoneList(final List<Zone> zones) {
		BaseAdapter adapter = new BaseAdapter() {

			@Override
			public int getCount() {

				return zones.size();
			}

			@Override
			public Object getItem(int i) {

				return null;
			}

			@Override
			public long getItemId(int i) {

				return 0;
			}

			@Override
			public View getView(int position, View row, final ViewGroup parent) {
				if (row == null) {
					row = inflateWith(R.layout.dialog_zone_cell, parent);
				}
				((TextView) row.findViewById(R.id.zone)).setText("" + zones.get(position).name);
				Badge ownerTeam = zones.get(position).getOwnerTeam();
				if (ownerTeam != null) {
					((TextView) row.findViewById(R.id.region)).setText(ownerTeam.title);
				}

				((TextView) row.findViewById(R.id.pph)).setText("+" + zones.get(position).strength);

				return row;
			}

		};

		ListView list = (ListView) view.findViewById(R.id.zone_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Resets the map, closes this dialog and posts a MapTarget at the zone's center on
				// the bus.
				ZoneOverlay.resetZones(act);
				final Zone z = zones.get(position);
				dismissIfShowing();
				MapTarget target = new MapTarget(AppUtils.toLatLng(z.getCenter()), 1000, new Runnable() {

					@Override
					public void run() {

					}
				}, null);
				BusProvider.getBus()
						.post(target);
			}
		});
	}

	/**
	 * A null text hides its view. Input "" shows an empty field, while null hides it. Only message
	 * and input are null-checked, so the layout must contain title and alert_negative, and
	 * alert_positive whenever posText is set.
	 */
	protected void configureViews(final String title, final String message, final String posText, final String negText,
	                              final String input, final Runnable posRun, final Runnable negRun) {

		TextView messageView = (TextView) view.findViewById(R.id.message);
		if (messageView != null) {
			if (message != null) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(message);
			} else {
				messageView.setVisibility(View.GONE);
			}
		}

		TextView titleView = (TextView) view.findViewById(R.id.title);

		if (title != null) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		} else {
			titleView.setVisibility(View.GONE);
		}

		EditText edit = (EditText) view.findViewById(R.id.input);
		if (input != null && edit != null) {
			edit.setVisibility(View.VISIBLE);
			edit.setText(input);
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(hint))
				edit.setHint(hint);

			// Seeded so that inputText holds the initial value even if the user never types.
			inputText = input;
			edit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					inputText = s.toString();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		} else {
			if (edit != null)
				edit.setVisibility(View.GONE);
		}

		TextView pos = (TextView) view.findViewById(R.id.alert_positive);

		if (posText != null) {
			pos.setText(posText);
			// Both buttons run their action first and dismiss after, so an action can still read
			// inputText and the views.
			pos.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (posRun != null) {
						posRun.run();
					}
					dialog.dismiss();
				}
			});
		} else {
			if (pos != null)
				pos.setVisibility(View.GONE);
		}

		View it = view.findViewById(R.id.alert_negative);

		if (negText != null) {
			it.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (negRun != null) {
						negRun.run();
					}
					dialog.dismiss();
				}
			});
			((TextView) it).setText(negText);
		} else {
			it.setVisibility(View.GONE);
		}
	}

	/**
	 * Only valid after setup() has created the dialog.
	 */
	protected void adjustForKeyboard() {

		dialog.getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	protected void showAlert(String title, String text) {

		dismissNested();
		nextDialog = new ActionDialog(act, title, text, act.getResources()
				.getString(R.string.cancel));
		nextDialog.showDialog();
	}

	@Override
	public void setOrientationChanges(int orientation) {

	}

	/**
	 * When the fragment is not resumed, a ZoneTakeoverDialog is dropped if settings flag 17 is
	 * set, and other dialogs are queued through enqueueUiAction. When resumed, display runs
	 * through runIfVisible directly.
	 */
	@Override
	public void showDialog() {
		final Runnable go = () -> display();
		if (!act.isResumedFlag()) {
			if (this instanceof ZoneTakeoverDialog) {
				if ((Boolean) act.settings.getSetting((byte) 17)) {
					return;
				}
			}
			act.runIfVisible(() -> postOnUi(
					go));
		} else {
			act.runIfVisible(go);
		}
	}
}
