/*
 * Shows one chat channel and sends the messages typed into it. The channel scope and an optional
 * recipient prefix come from fragment arguments read in onCreateView, before onViewCreated wires
 * up the input. A send click disables the controls and hands the text to a background thread. That
 * thread sends it through the active Turf, then back on the UI thread the message is added to the
 * chat view and the controls are re-enabled. The unsent draft is kept in a static field, so every
 * instance shares it.
 */
package app.screens;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.daldezo.turf.Turf;
import com.daldezo.turf.android.activity.Splash;
import com.daldezo.turf.android.views.ChatView;
import com.daldezo.turf.android.views.SideScrollerWrapperDidScrollListener;

import app.TurfMapFragment;

import java8.util.function.Consumer;

import app.events.ChatMessage;

import se.turfwars.android.R;

public class ChatFragment extends Fragment implements SideScrollerWrapperDidScrollListener {
    /**
     * Static, so a draft typed in one chat tab is restored into any ChatFragment whose view is
     * created later, whatever its scope.
     */
    private static CharSequence savedText;
    private String chatUser;
    /**
     * Used both as the ChatView filter and as the scope sent with each message.
     */
    private byte scope;

    /**
     * Runs on the UI thread after the send call returns. Clearing the text fires the watcher,
     * which sets savedText to empty, so a sent message is not restored as a draft.
     */
    private void finishSend(String msg, Turf turf, TurfMapFragment mainFragment, EditText inputField, View sendButton) {
        ChatMessage chatMessage = new ChatMessage(msg, turf.getServerTime(), mainFragment.mapStateManager.getCurrentEntry(), this.scope);
        ChatView.addChatMessage(mainFragment.activity, chatMessage);
        inputField.setText("");
        sendButton.setClickable(true);
        inputField.setEnabled(true);
    }

    /**
     * Runs on the background thread started in onSendClicked, so sendChatMessage does not hold up
     * the UI; the view updates are posted back to the UI thread.
     */
    private void sendMessage(String msg, TurfMapFragment mainFragment, EditText inputField, View sendButton, Turf turf) {
        turf.sendChatMessage(msg, this.scope);
        mainFragment.activity.runOnUiThread(() -> finishSend(msg,turf, mainFragment, inputField, sendButton));
    }

    private void sendWithTurf(String msg, EditText inputField, View sendButton) {
        TurfMapFragment mainFragment = ((Splash) getActivity()).getMainFragment();
        // With no active Turf nothing is sent, but the controls are still re-enabled on the UI
        // thread so the input does not stay locked.
        mainFragment.activeTurfOptional.ifPresentOrElse((Consumer<Turf>) turf -> sendMessage(msg, mainFragment, inputField, sendButton, turf),
                () -> mainFragment.activity.runOnUiThread(() -> { sendButton.setClickable(true); inputField.setEnabled(true); }));
    }

    private void onSendClicked(EditText inputField, View sendButton, View v) {
        String msg = inputField.getText().toString();
        // Whitespace-only text is ignored and the controls stay enabled; for example, "  " trims
        // to empty.
        if (msg.trim().equals("")) {
            return;
        }
        // Both stay disabled until finishSend or the no-Turf branch re-enables them, so the same
        // text cannot be sent twice while a send is running.
        sendButton.setClickable(false);
        inputField.setEnabled(false);
        // Sending runs off the UI thread; the input is re-enabled on the UI thread afterwards
        new Thread(() -> sendWithTurf(msg, inputField, sendButton)).start();
    }

    /**
     * These Bundle keys must match the ones read in onCreateView and getTitle.
     */
    public static ChatFragment newInstance(String title, int scope, String chatUser) {
        ChatFragment answer = new ChatFragment();
        Bundle args = new Bundle();
        args.putInt("scope", scope);
        args.putString("title", title);
        args.putString("chatUser", chatUser);
        answer.setArguments(args);
        return answer;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ChatView) view.findViewById(R.id.chat_list)).setFilter(scope);
        View sendButton = view.findViewById(R.id.chat_send);
        EditText inputField = (EditText) view.findViewById(R.id.input);
        // A saved draft takes priority over the recipient prefix. Otherwise a chatUser of "abc"
        // fills in "abc: " and puts the cursor at position 5, after the space.
        if (savedText != null && savedText.length() > 0) {
            inputField.setText(savedText);
        } else if (chatUser != null && chatUser.length() > 0) {
            inputField.requestFocus();
            inputField.setText(chatUser + ": ");
            inputField.setSelection(inputField.length());
        }
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
                // Updated on every edit, including the clear in finishSend.
                ChatFragment.savedText = text;
            }
        });
        sendButton.setOnClickListener(v -> onSendClicked(inputField,sendButton,v));
    }

    @Override
    public void didScrollToThisFragment() {
    }

    @Override
    public int getColor(TurfMapFragment mainFragment, Resources res) {
        // Zero makes SideScrollerFragment show this tab's title without a colour span.
        return 0;
    }

    @Override
    public String getTitle(Resources res) {
        return getArguments().getString("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View answer = inflater.inflate(R.layout.chat_fragment, container, false);
        // scope and chatUser are set here so that onViewCreated finds them already filled. The int scope is
        // narrowed to a byte, which holds the values 1, 2 and 4.
        this.scope = (byte) getArguments().getInt("scope");
        this.chatUser = getArguments().getString("chatUser");
        return answer;
    }
}
