package app.dialog;

import android.view.View;
import android.widget.TextView;

import app.TurfMapFragment;

import se.turfwars.android.R;

/**
 * Shows one short text and closes on a tap anywhere.
 */
public class EventFlashDialog extends BaseDialog{

	private String text;

	public EventFlashDialog( TurfMapFragment act, String text){
		super( act, R.layout.dialog_event_flash);
		this.text = text;
	}

	@Override
	void setup(){
		show(null, true);
	}

	@Override
	void fill(){
		TextView tv = (TextView) view.findViewById( R.id.text);
		// A null text hides the text view but the dialog still shows.
		if (text != null){
			tv.setVisibility(View.VISIBLE);
			tv.setText(text);
		}
		else{
			tv.setVisibility(View.GONE);
		}

		// Makes the whole content view clickable so that any tap dismisses the dialog.
		view.setClickable(true);
		view.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick( View v){

				dismissIfShowing();
			}

		});
	}
}
