/*
 * Asks for an email to register a team under a code. The code is the title, the email is the
 * prefilled input, and submit sends the team name and typed text to the active turf. A
 * SpinnerDialog is shown during the request and handed to TeamsRegisterCallback, which dismisses
 * it and reopens this dialog on failure.
 */
package app.dialog;

import android.text.InputType;
import android.widget.EditText;

import com.daldezo.turf.Turf;

import app.TurfMapFragment;

import java8.util.function.Consumer;

import se.turfwars.android.R;

public class TeamsCodeDialog extends BaseDialog {

    public TeamsCodeDialog(TurfMapFragment activity, String event, String code, String email) {
        super(activity, R.layout.dialog_minimal);
        this.code = code;
        this.teamName = event;
        this.email = email;
        this.hint = "example@email.com";
    }

    private void registerTeam(Turf turf) {
        SpinnerDialog spinner = new SpinnerDialog(act);
        spinner.showDialog();
        // inputText is read when registration starts; with no active turf, submitCode does nothing
        // and no spinner appears.
        turf.registerTeam(teamName, inputText, new TeamsRegisterCallback(this, spinner));
    }

    private void submitCode() {
        act.activeTurfOptional.ifPresent(new Consumer<Turf>() {
            @Override public void accept(Turf turf) {
                registerTeam(turf);
            }
        });
    }

    static private void doNothing() {
    }

    @Override
    void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        ((EditText) view.findViewById(R.id.input)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        String text = act.getString(R.string.teams_code_correct_text, code);

        // A non-empty email swaps in the invalid-email text, while null or an empty string keeps
        // the code text. A dialog reopened after a failure with a typed address therefore shows
        // the invalid-email text.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(this.email)) {
            text = act.getString(R.string.teams_code_correct_invalid_email_text);
        }

        configureViews(code, 
                text,
                act.getString(R.string.teams_code_correct_submit),
                act.getString(R.string.cancel),
                email,
                new Runnable() {
                    public void run() {
                        submitCode();
                    }
                },
                new Runnable() {
                    public void run() {
                        doNothing();
                    }
        });
        adjustForKeyboard();
    }

    final String code;
    final String teamName;
    private final String email;
}
