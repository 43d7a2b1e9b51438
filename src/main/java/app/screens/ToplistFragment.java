/*
 * SideScrollerFragment subclass with one ChatFragment tab per chat scope: region (1) when the
 * region is known, country (2) when a system locale is set, and world (4) always. show and
 * showScope open a new instance in the main fragment's child manager, and showScope also stores
 * the scope in its arguments. When the activity is created, the tabs are built and the tab
 * matching the scope is selected and given the username as its recipient prefix. Then the pager is
 * refreshed.
 */
package app.screens;

import android.os.Bundle;

import com.daldezo.turf.android.activity.Splash;

import app.TurfMapFragment;

import app.game.ImageCache;

import java.util.Locale;

import app.dialogs.AppUtils;

import se.turfwars.android.R;

public class ToplistFragment extends SideScrollerFragment {
    /**
     * Holds the most recently shown instance so showScope can set its arguments after calling
     * show.
     */
    private static ToplistFragment instance;
    private static String userNameKey = "usertName";
    private static String chatScopeKey = "chatScope";

    private void addTabs(int scope, String username) {
        TurfMapFragment mainFragment = ((Splash) getActivity()).getMainFragment();
        ImageCache settings = mainFragment.settings;
        if (settings.region != ImageCache.unknownRegion) {
            this.fragments.add(ChatFragment.newInstance(settings.lastRegion.title, 1, valueIfScope(scope, username, 1)));
        }
        Locale str = mainFragment.settings.systemLocale;
        if (str != null) {
            // Titled with the locale's country name as displayed in ImageCache.defaultLocale.
            this.fragments.add(ChatFragment.newInstance(str.getDisplayCountry(ImageCache.defaultLocale), 2, valueIfScope(scope, username, 2)));
        }
        // The world tab is always added last, which selectTab relies on.
        this.fragments.add(ChatFragment.newInstance(getResources().getString(R.string.toplist_world), 4, valueIfScope(scope, username, 4)));
    }

    public static void show(TurfMapFragment mainFragment) {
        instance = new ToplistFragment();
        AppUtils.showDialogIfSafe(instance, mainFragment.getChildManager(), null);
    }

    public static void showScope(TurfMapFragment mainFragment, int scope) {
        show(mainFragment);
        // Set on the instance that show just created; onActivityCreated reads them later.
        instance.setArguments(SideScrollerFragment.createIntArgs(chatScopeKey, scope));
    }

    /**
     * Only the tab whose scope matches gets the username; for example, scope 2 with username "abc"
     * pre-fills only the country tab, and the other tabs get "".
     */
    private String valueIfScope(int currentScope, String value, int targetScope) {
        if (currentScope == targetScope) {
            return value;
        }
        return "";
    }

    /**
     * These page indices follow the order in addTabs: world is the last page and country the one
     * just before it. Any other scope selects page 0.
     */
    public void selectTab(int scope) {
        int page = 0;
        // With all three tabs, scope 1 selects page 0, scope 2 page 1 and scope 4 page 2.
        if (scope != 1) {
            if (scope != 2) {
                if (scope == 4) {
                    page = this.fragments.size() - 1;
                }
            } else {
                page = this.fragments.size() - 2;
            }
        }
        this.pager.setCurrentItem(page);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Missing keys fall back
        // to scope 0 and an empty username, so no tab gets the username.
        Bundle args = getArguments();
        int scope = args.containsKey(chatScopeKey) ? args.getInt(chatScopeKey) : 0;
        String username = args.containsKey(userNameKey) ? args.getString(userNameKey, "") : "";
        // The tabs are added after super.onActivityCreated has already chosen a page, so
        // refreshPages then tells the adapter about them and notifies the current page.
        addTabs(scope, username);
        selectTab(scope);
        refreshPages();
    }
}
