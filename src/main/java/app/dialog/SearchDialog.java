/*
 * Lets the user type a search term, checks its length, sends it to the active turf's findUser and
 * opens a SearchResultDialog with the two returned lists. The search button runs searchAction,
 * which does nothing without an active turf. A term that is too short shows a notice whose OK
 * opens a new search dialog. showAlert marks the running search, and showResults calls
 * dismissNested before opening the results.
 */
package app.dialog;

import com.daldezo.turf.Turf;
import com.daldezo.turf.TurfSearchResult;

import app.TurfMapFragment;

import java.util.List;

import java8.util.function.Consumer;

import se.turfwars.android.R;

public class SearchDialog extends BaseDialog {

    public SearchDialog(TurfMapFragment activity) {
        super(activity, R.layout.dialog_minimal);
    }

    private Runnable reopenSearch() {
        Runnable runnable = new Runnable() {
            public void run() {
                SearchDialog searchDialog = new SearchDialog(act);
                searchDialog.showDialog();
            }
        };
        return runnable;
    }

    private void showResults(List zones, List users) {
        act.runIfVisible(new Runnable() {
            public void run() {
                // The title uses inputText as typed, spaces included, while the search itself used
                // the stripped string.
                String query = SearchDialog.this.inputText;
                SearchDialog.this.dismissNested();
                String title = act.getResources().getString(
                        R.string.search_found_zones, new Object[] { Integer.valueOf(zones.size()), query });
                SearchResultDialog view = new SearchResultDialog(act, title, zones, users);
                view.showDialog();
            }
        });
    }

    private void performSearch(Turf turf) {
        // All spaces are removed before the length check, so "a b" becomes "ab" of length 2 and is
        // refused, while "ab c" becomes "abc" and is searched.
        String s = inputText.replace(" ", "");
        if (s.length() < 3) {
            new ActionDialog(act, null,
                    act.getResources().getString(R.string.search_min_length),
                    act.getResources().getString(R.string.ok),
                    reopenSearch()).showDialog();
        } else {
            showAlert(act.getResources().getString(R.string.search_searching), act.getResources().getString(R.string.search_hold));
            turf.findUser(s, createSearchCallback());
        }
    }

    private void searchWithTurf() {
        act.activeTurfOptional.ifPresent(new Consumer<Turf>() {
            @Override public void accept(Turf turf) {
                performSearch(turf);
            }
        });
    }

    private Runnable searchAction() {
        Runnable runnable = new Runnable() {
            public void run() {
                searchWithTurf();
            }
        };
        return runnable;
    }

    private TurfSearchResult createSearchCallback() {
        return new TurfSearchResult() {
            public void onResult(List zones, List users) {
                showResults(zones, users);
            }
        };
    }

    @Override
    void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        configureViews(act.getResources().getString(R.string.search), 
            null, 
            act.getResources().getString(R.string.search),
            act.getResources().getString(R.string.close),
            "",
            searchAction(),
            null);
        adjustForKeyboard();
    }
}
