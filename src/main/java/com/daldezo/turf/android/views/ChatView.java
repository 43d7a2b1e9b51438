/*
 * A ListView that shows chat messages, filtered by a per-view bit mask, from one static message
 * list shared by every instance. New live and system messages are appended to allMessages and
 * posted on the event bus as a Member. Each view attached to a window receives that post and calls
 * updateList, which rebuilds visibleMessages for every view still referenced in liveViews and
 * moves its scroll position. History entries arrive as ChatHistoryEvent and are inserted at the
 * front. Views listen on the bus only while attached.
 */
package com.daldezo.turf.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.daldezo.turf.Turf;
import com.daldezo.turf.android.activity.Splash;
import com.squareup.otto.Subscribe;

import app.TurfMapFragment;

import app.dialog.UserDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.events.BusProvider;
import app.events.Member;
import app.events.Team;

import app.events.ChatHistoryEvent;
import app.events.ChatMessage;
import app.events.MessageExpiryEvent;

import se.turfwars.android.R;

public class ChatView extends ListView {

    /**
     * Holds weak references so this static list does not keep views alive; updateList drops
     * cleared references while it iterates.
     */
    private static final List liveViews = Collections.synchronizedList(new ArrayList());

    /**
     * Copy-on-write, so the for-each loops here read a snapshot and do not throw if a message is
     * added during the loop.
     */
    private static final List allMessages = new CopyOnWriteArrayList<>();

    /**
     * Bit mask compared with each message level; at its default of 0 no message matches until
     * setFilter is called.
     */
    byte filter;

    /**
     * Adapter positions index into this list, so the click handlers read it by position.
     */
    final List visibleMessages = Collections.synchronizedList(new ArrayList<>());

    final TurfMapFragment activity;

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be a Splash, or this cast throws.
        this.activity = ((Splash) context).getMainFragment();
        liveViews.add(new WeakReference(this));

        setAdapter(new ChatAdapter(this));
        setSelection(visibleMessages.size());

        setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Member item = (Member) visibleMessages.get(position);

                // Assumes the parent layout holds the R.id.input field.
                EditText editText = (EditText) ((ViewGroup) getParent()).findViewById(R.id.input);

                // Only prefill the sender's name when nothing has been typed yet
                if (editText.getText().length() <= 0) {
                    Team team = item.team;
                    if (team != null) {
                        editText.setText(team.name + ": ");
                        // Moves the cursor past the inserted "name: " prefix so typing continues
                        // after it.
                        editText.setSelection(editText.getText().length());
                    }
                }
            }
        });

        setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Member item = (Member) visibleMessages.get(position);

                // Returning true consumes the long press; any other item returns false so normal
                // handling goes on.
                if (item.name != null && !item.active) {

                    Team team = item.team;
                    if (team != null) {
                        new UserDialog(activity, team.teamId).showDialog();
                        return true;
                    } else {
                        // Without a sender team the dialog gets id 0.
                        new UserDialog(activity, 0).showDialog();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * The class lock makes the duplicate check and the add atomic only against other calls of this
     * static synchronized method.
     */
    public synchronized static void addChatMessage(Context context, ChatMessage chatMessage) {
        long timestamp = chatMessage.timestamp;
        Team team = chatMessage.sender;
        String text = chatMessage.text;
        byte level = chatMessage.level;

        if (isDuplicate(team, timestamp)) {
            return;
        }

        // The prefix comes from getSenderPrefix, so a null sender yields the "unknown" string
        // followed by ": ".
        Member m = new Member(getSenderPrefix(context, team), text, team, timestamp, false, level);
        allMessages.add(m);
        BusProvider.getBus().post(m);
    }

    public static void addSystemMessage(final TurfMapFragment map, final ChatMessageData messageData) {
        final String text = messageData.text;
        final Team team = messageData.sender;
        final boolean timed = messageData.timed;
        final byte filter = messageData.filter;

        // Uses the active turf's server time when there is one, and the device clock otherwise.
        long timestamp = map.activeTurfOptional.map(Turf::getServerTime).orElse(System.currentTimeMillis());

        // System messages carry the "* " prefix and use the caller's filter byte as their level.
        final Member m = new Member("* ", text, team, timestamp, true, filter);
        allMessages.add(m);
        BusProvider.getBus().post(m);

        // For timed messages, an expiry event built from the title and 3000 is handed to
        // runIfVisible for posting after the message itself is posted.
        if (timed) {
            final MessageExpiryEvent expiry = new MessageExpiryEvent(m.title, 3000);
            map.runIfVisible(new Runnable() {
                @Override
                public void run() {
                    BusProvider.getBus().post(expiry);
                }
            });
        }
    }

    /**
     * With mask 7 every message is cleared. Otherwise each message whose level shares any bit with
     * the mask is removed: mask 2 removes levels 2 and 3 and keeps level 1. A welcome line with
     * level 7 is then added. Nothing is posted here, so views show the change only on their next
     * updateList.
     */
    public static void resetMessages(TurfMapFragment map, byte defaultfilter) {
        if (defaultfilter == 7) {
            allMessages.clear();
        } else {
            List<Member> temp = new ArrayList<>();
            for (Member m : (List<Member>) allMessages) {
                if ((m.level & defaultfilter) != 0) {
                    temp.add(m);
                }
            }
            allMessages.removeAll(temp);
        }
        allMessages.add(new Member("* ", map.getContext().getString(R.string.welcome), null, 0, true, (byte) 7));
    }

    public static String getSenderPrefix(Context context, Team user) {
        if (user == null) {
            return context.getResources().getString(R.string.chat_user_unknown) + ": ";
        } else if (user.isOwnedByMe()) {
            return context.getResources().getString(R.string.chat_user_me) + ": ";
        } else {
            return user.name + ": ";
        }
    }

    /**
     * A linear scan that matches on equal timestamp and team id. A message without a sender never
     * counts as a duplicate.
     */
    private static boolean isDuplicate(Team sender, long timestamp) {

        for (Member o : (List<Member>) allMessages) {
            if (o.timestamp == timestamp && sender != null && o.team != null && sender.teamId == o.team.teamId) {
                return true;
            }
        }
        return false;
    }

    @Subscribe
    public void addOldMessage(ChatHistoryEvent data) {
        long timestamp = data.timestamp;
        Team team = data.sender;
        String text = data.text;
        byte level = data.level;


        if (isDuplicate(team, timestamp)) {
            return;
        }

        final Member m = new Member(getSenderPrefix(activity.activity, team), text, team, timestamp, false, level);
        // History is prepended, so it sits above live messages.
        allMessages.add(0, m);

        updateList(false, true);
    }

    public void refreshList(final boolean rotated) {
        updateList(rotated, false);
    }

    /**
     * For each live view, the list is rebuilt from allMessages by its filter and then scrolled. If
     * the last visible row is near the end (for example size 20 and last visible 16, since 16 >
     * 15), it jumps to the end. Otherwise history loads near the top set the selection to 6,
     * rotated refreshes keep the position, and other calls jump to the end.
     */
    public void updateList(final boolean rotated, final boolean isOlderMessage) {

        activity.runIfVisible(new Runnable() {

            @Override
            public void run() {
                Iterator<WeakReference<ChatView>> iterator = liveViews.iterator();
                //Rebuild visibleMessages
                while (iterator.hasNext()) {
                    ChatView view = iterator.next().get();
                    if (view == null) {
                        iterator.remove();
                    } else {
                        view.visibleMessages.clear();
                        for (Member m : (List<Member>) allMessages) {
                            if ((m.level & view.filter) != 0) {
                                view.visibleMessages.add(m);
                            }
                        }

                        ((ChatAdapter) view.getAdapter()).notifyDataSetChanged();
                        if (view.getLastVisiblePosition() > view.visibleMessages.size() - 5) {
                            view.setSelection(view.visibleMessages.size());
                        } else if (view.getSelectedItemPosition() < 6 && isOlderMessage) {
                            //If loading history, only slide down to last read message
                            view.setSelection(6);
                        } else if (rotated){
                            //Don't do anything
                        } else {
                            view.setSelection(view.visibleMessages.size());
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering only while attached keeps detached views from receiving bus events.
        BusProvider.getBus().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BusProvider.getBus().unregister(this);
    }

    @Subscribe
    public void refreshChatView(Member d) {
        // New Members pass rotated as true, so a reader who has scrolled up is not pulled to the
        // bottom.
        refreshList(true);
    }

    public void setFilter(byte filter) {
        this.filter = filter;
        refreshList(false);
    }

    /**
     * Argument bundle for addSystemMessage; its filter byte becomes the message level.
     */
    public static class ChatMessageData {
        public final String text;
        public final Team sender;
        public final boolean timed;
        public final byte filter;

        public ChatMessageData(String text, Team sender, boolean timed, byte filter) {
            this.text = text;
            this.sender = sender;
            this.timed = timed;
            this.filter = filter;
        }
    }
}
