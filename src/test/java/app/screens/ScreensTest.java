package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.daldezo.turf.Turf;
import com.daldezo.turf.android.activity.Splash;
import com.daldezo.turf.android.leagues.LeagueGroupsHorizontalList;
import com.daldezo.turf.android.leagues.LeagueLeaguesListView;
import com.daldezo.turf.android.views.ChatView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import app.TurfMapFragment;
import app.events.ChatMessage;
import app.events.RankedItem;
import app.events.Team;
import host.StartApp;
import league.ui.GroupsFragment;
import league.ui.LeagueFragment;
import se.turfwars.android.R;

/** The side screens opened as the main menu opens them, on the started app; the engine is the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private TurfMapFragment main;
    private Splash splash;

    @Before
    public void start() throws Exception {
        // A returning player: location allowed before and a token stored, so the app goes straight to the map.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE);
        StartApp.signIn("screens");
        StartApp host = new StartApp();
        host.run(6000);
        splash = (Splash) host.stack.get(0).get();
        main = splash.getMainFragment();
        assertTrue(main.activeTurfOptional.isPresent());
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
            // The phone's clock goes on meanwhile, so what the app stamps later has a later time.
            ShadowSystemClock.advanceBy(Duration.ofMillis(30));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        View v = adapter.getView(position, null, list);
        TextView t = v instanceof TextView ? (TextView) v : (TextView) ((ViewGroup) v).getChildAt(0);
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View c = ((ViewGroup) v).getChildAt(i);
            if (c instanceof TextView) s.append(((TextView) c).getText()).append(' ');
        }
        return s.length() > 0 ? s.toString().trim() : t.getText().toString();
    }

    private static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) s.append(row(list, i)).append('\n');
        return s.toString();
    }

    private <T extends Fragment> T shown(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getChildManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** Opens the chat on the world tab, which opens selected; gives the tab's page. */
    private View openWorldChat() throws Exception {
        ToplistFragment.showScope(main, 4);
        ToplistFragment chat = shown(ToplistFragment.class);
        assertNotNull(chat);
        ViewPager pager = chat.getView().findViewById(R.id.viewPager);
        until(() -> pager.getAdapter().getCount() > 0 && pager.findViewById(R.id.chat_list) != null);
        ChatFragment world = (ChatFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        assertEquals(splash.getString(R.string.toplist_world), world.getTitle(splash.getResources()));
        return world.getView();
    }

    /** Opens the chat on the world tab and sends a line from it; gives the tab's page. */
    private View sayInWorldChat(String line) throws Exception {
        View page = openWorldChat();
        ((EditText) page.findViewById(R.id.input)).setText(line);
        page.findViewById(R.id.chat_send).performClick();
        until(() -> ((EditText) page.findViewById(R.id.input)).getText().length() == 0);
        return page;
    }

    /** Chat: a sent line goes to the engine and shows at once as "Me". */
    @Test
    public void chatSendShowsOwnLine() throws Exception {
        View page = sayInWorldChat("hello all");
        ListView list = page.findViewById(R.id.chat_list);
        String last = row(list, list.getAdapter().getCount() - 1);
        assertTrue(last, last.endsWith(splash.getString(R.string.chat_user_me) + ": hello all"));
        assertTrue(page.findViewById(R.id.input).isEnabled());
    }

    /**
     * Chat history, asked for when the top line shows, keeps the order the lines were written in; a line the player
     * sent shows once when the list asks for history again.
     */
    @Test
    public void chatHistoryKeepsTheOrderLinesWereWritten() throws Exception {
        Turf turf = main.activeTurfOptional.get();
        turf.sendChatMessage("written first", (byte) 4);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        turf.sendChatMessage("written second", (byte) 4);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        start(); // history is what was written before the app connected
        ListView list = sayInWorldChat("sent once").findViewById(R.id.chat_list);
        row(list, 0);
        until(() -> rows(list).contains("written second"));
        row(list, 0);
        shadowOf(Looper.getMainLooper()).idle();
        String rows = rows(list);
        assertTrue(rows, rows.indexOf("written first") >= 0 && rows.indexOf("written first") < rows.indexOf("written second"));
        assertEquals(rows, rows.indexOf("sent once"), rows.lastIndexOf("sent once"));
    }

    /** Chat before the engine session is there: a send gives the input back with the line kept; history comes once it is there. */
    @Test
    public void chatBeforeTheSessionKeepsItsInputAndAsksForHistoryLater() throws Exception {
        main.activeTurfOptional.get().sendChatMessage("written before", (byte) 4);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        start();
        java8.util.Optional<Turf> session = main.activeTurfOptional;
        main.activeTurfOptional = java8.util.Optional.empty();
        View page = openWorldChat();
        EditText input = page.findViewById(R.id.input);
        input.setText("not yet");
        page.findViewById(R.id.chat_send).performClick();
        until(input::isEnabled);
        assertTrue(input.isEnabled());
        assertEquals("not yet", input.getText().toString());
        ListView list = page.findViewById(R.id.chat_list);
        row(list, 0);
        main.activeTurfOptional = session;
        row(list, 0);
        until(() -> rows(list).contains("written before"));
        assertTrue(rows(list), rows(list).contains("written before"));
    }

    /** Chat lines from an unknown sender that arrive at the same moment are all shown, none taken as a repeat. */
    @Test
    public void chatKeepsUnknownSendersAtTheSameMoment() {
        ChatView view = new ChatView(splash, null);
        view.setFilter((byte) 4);
        ChatView.addChatMessage(splash, new ChatMessage("first", 5000L, null, (byte) 4));
        ChatView.addChatMessage(splash, new ChatMessage("second", 5000L, null, (byte) 4));
        view.refreshList(false);
        shadowOf(Looper.getMainLooper()).idle();
        int n = view.getAdapter().getCount();
        String unknown = splash.getString(R.string.chat_user_unknown);
        assertTrue(row(view, n - 2), row(view, n - 2).endsWith(unknown + ": first"));
        assertTrue(row(view, n - 1), row(view, n - 1).endsWith(unknown + ": second"));
    }

    /** Toplists: one page per toplist, plus the create-group page while the player has no group; a page lists rows. */
    @Test
    public void toplistsShowAPagePerToplist() throws Exception {
        ToplistsFragment.show(main);
        ToplistsFragment screen = shown(ToplistsFragment.class);
        assertNotNull(screen);
        ViewPager pager = screen.getView().findViewById(R.id.viewPager);
        int toplists = main.subscriptions.toplists.getAll().size();
        boolean createPage = ToplistsFragment.findGroupToplist(main) == null;
        until(() -> pager.getAdapter().getCount() == toplists + (createPage ? 1 : 0));
        assertEquals(toplists + (createPage ? 1 : 0), pager.getAdapter().getCount());
        assertTrue(toplists > 0);
        pager.setCurrentItem(0);
        ListView list = pager.findViewById(R.id.toplist_list);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertTrue(row(list, 0), row(list, 0).startsWith("1 "));
    }

    /** A toplist that arrives while only the create-group page shows gets its own page in front of it. */
    @Test
    public void toplistArrivingLaterGetsAPage() throws Exception {
        List<RankedItem> all = main.subscriptions.toplists.getAll();
        for (RankedItem r : all) main.subscriptions.toplists.remove(r.getId());
        ToplistsFragment.show(main);
        ToplistsFragment screen = shown(ToplistsFragment.class);
        ViewPager pager = screen.getView().findViewById(R.id.viewPager);
        until(() -> pager.getAdapter().getCount() == 1);
        main.subscriptions.toplists.put(all.get(0).getId(), all.get(0));
        until(() -> pager.findViewById(R.id.toplist_list) != null);
        assertNotNull("the new toplist page is not shown", pager.findViewById(R.id.toplist_list));
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(all.get(0).getLabel(), pager.getAdapter().getPageTitle(0).toString());
        assertEquals(splash.getString(R.string.group_create_fragment_title), pager.getAdapter().getPageTitle(1).toString());
    }

    /** Settings: rows store what they show; the GPS row is stored inverted (checked = start turfing). */
    @Test
    public void settingsRowsStoreTheirValue() {
        View panel = LayoutInflater.from(splash).inflate(R.layout.settings_view, null);
        CheckBox gps = withText(panel, splash.getString(R.string.settings_enable_GPS));
        CheckBox clock = withText(panel, splash.getString(R.string.settings_chat_timestamp));
        gps.performClick();
        assertEquals(!gps.isChecked(), main.settings.getSetting((byte) 4));
        boolean was = clock.isChecked();
        clock.performClick();
        assertEquals(!was, main.settings.getSetting((byte) 14));
    }

    private static CheckBox withText(View v, String text) {
        if (v instanceof CheckBox && text.equals(((CheckBox) v).getText().toString())) return (CheckBox) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            CheckBox c = withText(((ViewGroup) v).getChildAt(i), text);
            if (c != null) return c;
        }
        return null;
    }

    /**
     * Leagues: a row per league level, whose bar shows every group, empty ones too; tapping the player's own league
     * opens its groups, titled with it, and each group's cell swaps its placeholder for its toplist.
     */
    @Test
    public void leagueRowOpensItsGroups() throws Exception {
        Turf turf = main.activeTurfOptional.get();
        LeagueFragment.show(main);
        LeagueFragment leagues = shown(LeagueFragment.class);
        LeagueLeaguesListView list = leagues.getView().findViewById(R.id.league_view_leagues_page);
        assertEquals(turf.getMaxLeague() + 1, list.getAdapter().getCount());
        int top = turf.getMaxLeague();
        assertTrue(turf.getNumberOfFilledGroups(top) < turf.getTotalGroupsInLeague(top));
        View bar = list.getAdapter().getView(top, null, list).findViewById(R.id.league_inner_cell);
        bar.layout(0, 0, 400, 20);
        List<Integer> segments = new ArrayList<>();
        bar.draw(new Canvas() {
            @Override public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) { segments.add(paint.getColor()); }
        });
        assertEquals(turf.getTotalGroupsInLeague(top), segments.size());
        for (int color : segments) assertTrue(Integer.toHexString(color), Color.alpha(color) > 0);
        int mine = turf.getMyLeague();
        assertTrue(turf.getNumberOfFilledGroups(mine) > 0);
        list.performItemClick(list.getAdapter().getView(mine, null, list), mine, 0);
        GroupsFragment groups = shown(GroupsFragment.class);
        assertNotNull(groups);
        assertEquals(LeagueLeaguesListView.getLeagueTitle(splash, mine),
                ((TextView) groups.getView().findViewById(R.id.league_title)).getText().toString());
        assertFalse(leagues.isAdded());

        LeagueGroupsHorizontalList groupList = new LeagueGroupsHorizontalList(splash, null);
        groupList.bindGroups(main, new SeekBar(splash), 0, mine);
        RecyclerView.Adapter cells = groupList.getAdapter();
        RecyclerView.ViewHolder first = cells.onCreateViewHolder(groupList, 0), second = cells.onCreateViewHolder(groupList, 0);
        cells.onBindViewHolder(first, 1);
        cells.onBindViewHolder(second, 0); // the player's group, which has rows
        cells.onBindViewHolder(first, 1); // scrolled back and forth while the second cell stays in view
        cells.onBindViewHolder(first, 1);
        pass(1000);
        assertEquals(View.VISIBLE, second.itemView.findViewById(R.id.toplist_list).getVisibility());
        assertEquals(View.INVISIBLE, second.itemView.findViewById(R.id.temp_toplist).getVisibility());
    }

    /** Real time for the engine's threads, Robolectric time for the menu animations. */
    private static void pass(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private void clickMenu(int icon) throws InterruptedException {
        main.getView().findViewById(R.id.miniMenu).performClick();
        pass(600);
        main.getView().findViewById(R.id.miniMenuContainer).findViewWithTag(icon).performClick();
        pass(400);
    }

    /** Types into the top dialog's input (if any text is given) and taps its positive button. */
    private static void answer(String text) throws InterruptedException {
        Dialog d = ShadowDialog.getLatestDialog();
        if (text != null) ((EditText) d.findViewById(R.id.input)).setText(text);
        d.findViewById(R.id.alert_positive).performClick();
        pass(300);
    }

    /** Teams: the menu asks for a join code, then an email; once registered the teams screen shows the team's page. */
    @Test
    public void teamCodeRouteOpensTheTeamsPage() throws Exception {
        clickMenu(R.drawable.menu_teams);
        answer("abcd42");
        answer("me@example.com");
        answer(null);
        TeamsFragment teams = shown(TeamsFragment.class);
        assertNotNull(teams);
        String url = shadowOf((WebView) teams.getView().findViewById(R.id.teamsWebView)).getLastLoadedUrl();
        assertTrue(url, url.contains("Team%20ABCD42"));
    }

    /** Supporter: with no Play Store here, opening the purchase leaves the player unpaid and thanks no one. */
    @Test
    public void supporterPurchaseStaysUnpaid() throws Exception {
        Turf turf = main.activeTurfOptional.get();
        RuntimeEnvironment.getApplication().getSharedPreferences("p_turf_shared_pref", 0).edit().putBoolean("hasRegisteredEmail", true).commit();
        clickMenu(R.drawable.menu_supporter);
        pass(1200);
        assertFalse(main.settings.isTurfOwned(main.mapStateManager, turf));
        assertNotEquals(splash.getString(R.string.supporter_purchase_done), toast());
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    /** Groups: unpaid, the create button is off and removing a member is refused; the owner deletes the group after confirming. */
    @Test
    public void groupOwnerDeletesGroupButUnpaidCannotCreateOrRemove() throws Exception {
        Turf turf = main.activeTurfOptional.get();
        ToplistsFragment.showIfAbsent(main, true);
        ToplistsFragment screen = shown(ToplistsFragment.class);
        until(() -> screen.getView().findViewById(R.id.alert_positive) != null);
        assertFalse(screen.getView().findViewById(R.id.alert_positive).isEnabled());
        screen.dismiss();
        turf.createGroup("Walkers"); // a group made while the player was a supporter
        until(() -> ToplistsFragment.findGroupToplist(main) != null);
        int group = ToplistsFragment.findGroupToplist(main).getId();
        for (Team t : main.mapStateManager.getVisibleEntries()) if (t.teamId != turf.getUserId()) turf.inviteUserToGroup(group, t.teamId);
        pass(300);
        ToplistsFragment.show(main);
        ViewPager pager = shown(ToplistsFragment.class).getView().findViewById(R.id.viewPager);
        until(() -> pager.getAdapter().getCount() == main.subscriptions.toplists.getAll().size());
        int page = 0;
        while (!"Walkers".equals(pager.getAdapter().getPageTitle(page).toString())) page++;
        pager.setCurrentItem(page);
        ListView list = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView().findViewById(R.id.toplist_list);
        until(() -> list.getAdapter().getCount() > 2);
        int footer = list.getAdapter().getCount() - 1; // a tap beside the footer's button is no member's
        list.performItemClick(list.getAdapter().getView(footer, null, list), footer, 0);
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, footer, 0));
        int other = ((Team) list.getAdapter().getItem(0)).teamId == turf.getUserId() ? 1 : 0;
        Team member = (Team) list.getAdapter().getItem(other);
        list.getOnItemLongClickListener().onItemLongClick(list, null, other, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(splash.getString(R.string.group_supporter_needed_toast, member.name), toast());
        list.findViewById(R.id.leave_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(splash.getString(R.string.group_delete_confirm),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        answer(null);
        until(() -> ToplistsFragment.findGroupToplist(main) == null);
        assertEquals(splash.getString(R.string.group_deleted_toast), toast());
        until(() -> pager.getAdapter().getCount() == main.subscriptions.toplists.getAll().size() + 1);
        assertEquals(splash.getString(R.string.group_create_fragment_title), pager.getAdapter().getPageTitle(pager.getAdapter().getCount() - 1).toString());
    }
}
