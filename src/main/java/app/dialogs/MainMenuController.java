/*
 * Drives a four-row mini-menu inside menuContainer, where row i holds icon group 3 - i and the
 * last row holds the existing menu button. toggleMenu(true) hides the camera, bottom and snap
 * views. It then inserts the group 0 buttons beside the menu button and slides a placeholder into
 * each other row, swapping it for that row's buttons when its animation ends. Each created button
 * is tagged with its icon resource id. onClick maps that tag through MenuItem to an action, then
 * vibrates and collapses. Collapsing removes what expanding added. The expanded, animating and
 * chatIconOverride fields carry state between these calls.
 */
package app.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daldezo.turf.Supporter;
import com.daldezo.turf.SupporterValuesResult;
import com.daldezo.turf.Turf;

import app.GameNavigator;
import app.TurfMapFragment;

import app.dialog.EventsDialog;
import app.dialog.SearchDialog;
import app.dialog.SpinnerDialog;
import app.dialog.TeamJoinDialog;
import app.dialog.UserDialog;
import app.dialog.VerifyDialog;


import app.screens.TeamsFragment;
import app.screens.ToplistFragment;
import app.screens.ToplistsFragment;

import java.util.List;

import java8.util.Lists;
import java8.util.stream.StreamSupport;

import se.turfwars.android.R;

/**
 * This class deals with the mini-menu.
 */
public class MainMenuController implements View.OnClickListener {

    /**
     * Placeholder icon per group index, shown while a row slides in; its length also sets the row
     * count, 4, and index 0 is never drawn because group 0 has no placeholder.
     */
    private static final int[] menuIcons = new int[]{
            R.drawable.menu,
            R.drawable.menu_sub,
            R.drawable.menu_sub,
            R.drawable.menu_exit,
    };
    /**
     * Buttons per row, indexed by group; group 0 starts with the menu icon, which is skipped on
     * expansion because the menu button already exists.
     */
    static final int[][] menuIconGroups = new int[][]{
            {
                    R.drawable.menu,
                    R.drawable.menu_chat,
                    R.drawable.menu_toplist,
                    R.drawable.menu_unique,
            },
            {
                    R.drawable.menu_settings,
                    R.drawable.menu_userinfo,
                    R.drawable.menu_supporter,
                    R.drawable.menu_suggest,
            },
            {
                    R.drawable.menu_event,
                    R.drawable.menu_search,
                    R.drawable.menu_help,
                    R.drawable.menu_teams,
            },
            {
                    R.drawable.menu_exit,
            },
    };
    /**
     * Content descriptions parallel to menuIconGroups, read as [group][position], so both arrays
     * must keep the same shape.
     */
    static final String[][] menuLabelGroups = new String[][]{
            {
                    "menu",
                    "chat",
                    "toplist",
                    "unique zones",
            },
            {
                    "settings",
                    "user info",
                    "supporter menu",
                    "suggest zone",
            },
            {
                    "events",
                    "search",
                    "help",
                    "teams",
            },
            {
                    "exit",
            },
    };
    /**
     * Whether the menu is expanded or collapsed.
     */
    private boolean expanded = false;
    /**
     * Supplies views, dialogs, settings and the active turf for every action.
     */
    final TurfMapFragment activity;
    /**
     * Set when expansion starts and cleared from a row animation's end callback; toggleMenu
     * ignores calls while it is true.
     */
    boolean animating = false;

    /**
     * We need to be able to alter the icon for the chat button
     */
    private int chatIconOverride;

    /**
     * The container for the mini-menu buttons.
     */
    private final ViewGroup menuContainer;

    /**
     * The constructor stores the given activity as a member variable.
     *
     * @param activity The activity that wants to show the menu.
     */
    public MainMenuController(TurfMapFragment activity) {

        this.activity = activity;
        // Fails at construction if the layout has no miniMenuContainer.
        menuContainer = (ViewGroup) activity.findViewOptional(R.id.miniMenuContainer).orElseThrow();
    }

    /**
     * The menu button is always the last element added to the parent containers
     */
    final ImageButton getMenuButton() {
        // Works because expansion inserts the group 0 buttons at index 0, which keeps the menu
        // button last in the last row.
        ViewGroup outerGroup = (LinearLayout) menuContainer.getChildAt(menuContainer.getChildCount() - 1);
        return (ImageButton) outerGroup.getChildAt(outerGroup.getChildCount() - 1);
    }

    /**
     * Show the info dialog about what a registered user means.
     */
    private void showInfoDialog() {
        VerifyDialog dialog = new VerifyDialog(activity);
        dialog.showDialog();
    }

    /**
     * @return Whether the menu is currently expanded.
     */
    public boolean isExpanded() {
        return expanded;
    }

    public void showChatNotification() {
        // The override is kept even if the image update below does not run, so the next expansion
        // still shows the notify icon on the chat button.
        chatIconOverride = R.drawable.menu_chat_notify;

        activity.runIfVisible(new Runnable() {

            @Override
            public void run() {
                getMenuButton().setImageResource(R.drawable.menu_menu_chat_new_to_me);
            }
        });
    }

    /**
     * Toggles the menu between expanded and collapsed mode.
     *
     * @param open true if the menu should be opened.
     */
    public void toggleMenu(boolean open) {
        Turf turf = activity.activeTurfOptional.orElse(null);
        // No-op when the menu is already in the requested state, a row is still animating, or
        // there is no active turf.
        if (expanded == open || animating || turf == null) {
            return;
        }
        // A turf needing verification gets the info dialog and a verify icon on the menu button,
        // and expanded is left unchanged.
        if (turf.needsEmailVerification()) {
            showInfoDialog();
            ImageButton menuButton = getMenuButton();
            menuButton.setImageResource(R.drawable.menu_verify);
            return;
        }
        expanded = open;

        if (expanded) {
            // Suggestion mode is ended before the menu covers the map.
            if (activity.suggester.suggesting) {
                activity.suggester.stopSuggesting();
            }

            animating = true;
            final LayoutInflater inflater = activity.getLayoutInflater();
            final boolean hasEmail = turf.hasRegisteredEmail();
            activity.hideViewAnimated(R.id.cameraButtonWrapper, R.anim.push_right_out_100);
            activity.hideViewAnimated(R.id.bottom_buttons_wrapper, R.anim.push_bottom_out);
            activity.hideViewAnimated(R.id.snap, R.anim.push_bottom_out);
            final ImageButton menuButton = getMenuButton();
            // Resets any notification icon set by showChatNotification.
            menuButton.setImageResource(R.drawable.menu);

            for (int i = 0; i < menuIcons.length; i++) {
                // Reverses the index so container child 0 gets group 3 and the last child, holding
                // the menu button, gets group 0.
                final int idx = menuIcons.length - 1 - i;
                final ViewGroup parent = (ViewGroup) menuContainer.getChildAt(i);
                parent.setVisibility(View.VISIBLE);
                if (idx == 0) {
                    // for idx 0, reset order; the reset occurs on closing
                    for (int j = 1; j < menuIconGroups[idx].length; j++) {
                        final int icon = menuIconGroups[idx][j];
                        ImageButton button = (ImageButton) inflater.inflate(
                                R.layout.mini_menu_button, parent, false);
                        button.setContentDescription(menuLabelGroups[idx][j]);
                        button.setOnClickListener(this);
                        if (icon == R.drawable.menu_chat) {
                            // check whether we should show the "unread" icon
                            if (chatIconOverride != 0) {
                                button.setImageResource(chatIconOverride);
                                chatIconOverride = 0;
                            } else {
                                button.setImageResource(icon);
                            }
                        } else {
                            button.setImageResource(icon);
                        }
                        button.setTag(Integer.valueOf(icon));
                        // Inserting at index 0 yields unique, toplist, chat, menu from left to
                        // right, so the menu button stays last.
                        parent.addView(button, 0);

                        // Each button starts j widths to the right; for a 48px button, chat (j=1,
                        // next to menu) starts 48px over and unique (j=3) starts 144px over, so
                        // all of them start on the menu button and slide left.
                        Animation anim = new TranslateAnimation(menuButton.getWidth() * j, 0, 0, 0);
                        anim.setDuration(100);
                        button.startAnimation(anim);
                    }
                } else {
                    // first step, replace submenu
                    ImageView button = (ImageButton) inflater.inflate(
                            R.layout.mini_menu_button, parent, false);
                    // Placeholder with no tag or listener; for idx 3 it is the exit icon,
                    // otherwise the sub-menu icon.
                    button.setImageResource(menuIcons[idx]);
                    parent.addView(button);

                    // The placeholder starts idx button heights lower, so group 3 travels three
                    // heights and group 1 travels one.
                    Animation anim = new TranslateAnimation(0, 0, menuButton.getHeight() * idx, 0);
                    anim.setDuration(100);
                    anim.setAnimationListener(new AnimationListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Drops the placeholder before the real buttons go in.
                            parent.removeAllViews();
                            int j = 0;
                            for (int icon : menuIconGroups[idx]) {
                                ImageButton button = (ImageButton) inflater.inflate(
                                        R.layout.mini_menu_button, parent, false);
                                button.setContentDescription(menuLabelGroups[idx][j]);
                                button.setOnClickListener(MainMenuController.this);
                                button.setTag(Integer.valueOf(icon));
                                // Supporter icon shows verify without a registered email, the
                                // inactive icon when the turf is not owned, and the normal icon
                                // otherwise, matching the branches in onClick.
                                if (icon == R.drawable.menu_supporter) {
                                    // Inactive icon if user is not supporter right now
                                    if (!hasEmail) {
                                        button.setImageResource(R.drawable.menu_verify);
                                    } else if (!activity.settings.isTurfOwned(activity.mapStateManager, turf)) {
                                        button.setImageResource(R.drawable.menu_supporter_inactive);
                                    } else {
                                        button.setImageResource(icon);
                                    }
                                } else {
                                    button.setImageResource(icon);
                                }
                                // Adding at index 0 puts the first icon of the group at the right
                                // end of the row.
                                parent.addView(button, 0);

                                Animation anim = new TranslateAnimation(
                                        menuButton.getWidth() * j++, 0, 0, 0);
                                // Later groups slide longer: group 1 takes 100 ms and group 3
                                // takes 300 ms.
                                anim.setDuration(idx * 100);
                                button.startAnimation(anim);
                            }
                            // Each row's callback runs this, so the first row to finish re-enables
                            // toggling.
                            animating = false;
                        }
                    });
                    parent.startAnimation(anim);
                }
            }

            activity.showViewAnimated(R.id.mini_menu_bg, R.anim.fade_in);
        } else {
            activity.showViewAnimated(R.id.cameraButtonWrapper, R.anim.push_right_in_100);
            activity.showViewAnimated(R.id.bottom_buttons_wrapper, R.anim.push_bottom_in);
            activity.showViewAnimated(R.id.snap, R.anim.push_bottom_in);
            activity.hideViewAnimated(R.id.mini_menu_bg, R.anim.fade_out);

            for (int i = 0; i < menuIcons.length; i++) {
                final int idx = menuIcons.length - 1 - i;
                final ViewGroup parent = (ViewGroup) menuContainer.getChildAt(i);
                // undo groups 1-3, but group 0 needs to be reset in case we moved the chat button
                if (idx == 0) {
                    // For group 0 this removes the three inserted buttons (length 4 minus 1) from
                    // the front and leaves the menu button.
                    parent.removeViews(0, menuIconGroups[idx].length - 1);
                } else {
                    // Other rows are hidden and emptied, so the next expansion starts from their
                    // placeholders again.
                    parent.setVisibility(View.GONE);
                    parent.removeAllViews();
                }
            }
        }
    }

    /**
     * Handles clicks on the buttons in the mini-menu.
     */
    @Override
    public void onClick(View v) {
        Turf turf = activity.activeTurfOptional.orElse(null);
        if (turf == null) {
            return;
        }
        // Every clickable button carries its icon id as an Integer tag; an id not listed in
        // MenuItem becomes unknown and hits the default branch.
        switch (MenuItem.fromIconResId(((Integer) v.getTag()).intValue())) {
            case menu_settings:
                activity.statusTracker.showView(R.layout.settings_view);
                break;

            case menu_suggest:
                activity.suggester.startSuggestion();
                break;

            case menu_help:
                activity.statusTracker.showView(R.layout.help_view);
                break;

            case menu_supporter: {
                // Same three cases as the supporter icon chosen during expansion: no email, owned
                // turf, or neither.
                if (!turf.hasRegisteredEmail()) {
                    showInfoDialog();
                } else if (activity.settings.isTurfOwned(
                        activity.mapStateManager, turf)) {
                    final SpinnerDialog spinner = new SpinnerDialog(activity);
                    spinner.showDialog();
                    // The spinner stays up until supporter values arrive asynchronously, and is
                    // then closed before the statistics view opens with them.
                    turf.getSupporterValues(new SupporterValuesResult() {
                        @Override
                        public void done(final List<Supporter> values) {
                            activity.runIfVisible(new Runnable() {
                                @Override
                                public void run() {
                                    spinner.dismissIfShowing();
                                    activity.statusTracker.showView(turf,
                                            R.layout.statistics_view, -1,
                                            values);
                                }
                            });
                        }
                    });
                } else {
                    GameNavigator.startGame(activity);
                }
            } break;

            case menu_event:
                EventsDialog dialog = new EventsDialog(activity);
                dialog.showDialog();
                break;

            case menu_chat:
                ToplistFragment.showScope(activity, 1);
                break;

            case menu_unique:
                activity.zoneRepository.markStatsDirty();
                break;

            case menu_toplist:
                ToplistsFragment.show(activity);
                break;

            case menu_exit:
                activity.showExitDialog();
                break;

            case menu_userinfo:
                UserDialog userDialog = new UserDialog(activity, turf.getUserId());
                userDialog.showDialog();
                break;

            case menu_search:
                SearchDialog searchDialog = new SearchDialog(activity);
                searchDialog.showDialog();
                break;

            case menu_teams:
                // An active event opens the teams screen; otherwise the team join dialog is shown.
                if (activity.eventCountdown.findActiveEvent() != null) {
                    TeamsFragment.show(activity);
                } else {
                    TeamJoinDialog teamDialog = new TeamJoinDialog(activity);
                    teamDialog.showDialog();
                }
                break;

            default:
                // Nothing to do here.
                break;
        }
        // Runs after every branch, including unknown, so any tap vibrates and collapses the menu.
        activity.vibrateShort();
        toggleMenu(false);
    }


    /**
     * Maps a button's icon resource id back to its action.
     */
    private enum MenuItem {
        /**
         * Sentinel for ids with no match; -1 cannot equal an Android resource id, since those are
         * positive.
         */
        unknown(-1),
        menu_settings(R.drawable.menu_settings),
        menu_help(R.drawable.menu_help),
        menu_suggest(R.drawable.menu_suggest),
        menu_supporter(R.drawable.menu_supporter),
        menu_event(R.drawable.menu_event),
        menu_chat(R.drawable.menu_chat),
        menu_unique(R.drawable.menu_unique),
        menu_toplist(R.drawable.menu_toplist),
        menu_exit(R.drawable.menu_exit),
        menu_userinfo(R.drawable.menu_userinfo),
        menu_teams(R.drawable.menu_teams),
        menu_search(R.drawable.menu_search);

        private final int iconResId;

        MenuItem(int iconResId) {
            this.iconResId = iconResId;
        }

        /**
         * Linear scan over all constants, returning unknown when none has the given id.
         */
        public static MenuItem fromIconResId(int iconResId) {
            return StreamSupport.stream(Lists.of(MenuItem.values()))
                    .filter(item -> matchesIconResId(iconResId, item))
                    .findAny().orElse(unknown);
        }

        private static boolean matchesIconResId(int iconResId, MenuItem item) {
            return item.iconResId == iconResId;
        }

    }

    /**
     * Gives empty start and repeat callbacks so anonymous listeners only need onAnimationEnd.
     */
    abstract class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
