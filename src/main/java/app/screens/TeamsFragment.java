/*
 * Full-screen dialog that shows the active Turf's teams page in a WebView. show puts the page URL
 * in the arguments, onCreateView configures the WebView, and onResume loads the URL each time the
 * dialog resumes. Page-start and progress callbacks toggle a progress bar. A main-frame load error
 * hides the WebView and shows a dialog whose button closes this screen. Each view access first
 * checks that the layout view still exists, because web callbacks can arrive when it does not.
 */
package app.screens;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;

import com.daldezo.turf.Turf;
import com.daldezo.turf.android.activity.Splash;

import app.TurfMapFragment;

import app.dialog.ActionDialog;

import java8.util.function.Function;

import app.dialogs.AppUtils;

import org.apache.commons.lang3.StringUtils;

import se.turfwars.android.R;

public class TeamsFragment extends DialogFragment {
    public TeamsFragment() {
        setStyle(0, R.style.TurfTheme);
    }

    /**
     * Nothing is shown when there is no layout view. Otherwise the web view is hidden and a dialog
     * is shown whose button closes this screen.
     */
    private void showLoadError(int errorCode) {
        // Hides the progress bar first; setLoading checks for the view on its own.
        setLoading(false);
        View layout = getView();
        if (layout == null) {
            return;
        }
        layout.findViewById(R.id.teamsWebView).setVisibility(View.INVISIBLE);
        String title = getString(R.string.teams_page_load_error_title);
        String text = getString(R.string.teams_page_load_error_text);
        // dismissAllowingStateLoss lets the button close this dialog even after the activity state
        // has been saved.
        ActionDialog dialog = new ActionDialog(((Splash) getActivity()).getMainFragment(), title, text, getString(R.string.ok), this::dismissAllowingStateLoss);
        dialog.showDialog();
    }

    private void loadPage(WebView webView, String page) {
        webView.loadUrl(page);
        webView.setBackgroundColor(0);
    }

    private void setLoading(boolean loading) {
        View layout = getView();
        // Web callbacks can arrive after the view is gone, and then they do nothing.
        if (layout == null) {
            return;
        }
        View progressBar = layout.findViewById(R.id.teamsWebViewProgressBar);
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    public static void show(TurfMapFragment mainFragment) {
        // The dialog opens only when there is an active Turf whose teams page is not empty.
        // Otherwise show returns without doing anything.
        String page = (String) mainFragment.activeTurfOptional.map((Function<Turf, String>) Turf::getTeamsPage).filter(StringUtils::isNotEmpty).orElse(null);
        if (page == null) {
            return;
        }
        // Shown in the main fragment's child manager through AppUtils.showDialogIfSafe, tagged
        // with this class name.
        FragmentManager childManager = mainFragment.getChildManager();
        TeamsFragment fragment = new TeamsFragment();
        Bundle args = new Bundle();
        args.putString("page", page);
        fragment.setArguments(args);
        AppUtils.showDialogIfSafe(fragment, childManager, TeamsFragment.class.getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page is loaded each time onResume runs, as long as both the arguments and the layout view
        // exist.
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        View layout = getView();
        if (layout == null) {
            return;
        }
        loadPage((WebView) layout.findViewById(R.id.teamsWebView), args.getString("page"));
    }

    public void configureWebView(final WebView webView) {
        WebSettings settings = webView.getSettings();
        // JavaScript, DOM storage and multiple windows are turned on; the last of these makes the
        // page's new-window requests reach onCreateWindow below.
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar hides once progress passes 80, so 81 hides it and 80 does not;
                // onPageStarted shows it again for the next load.
                if (newProgress > 80) {
                    TeamsFragment.this.setLoading(false);
                }
            }

            // Links that would open a new window are loaded in this web view instead
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The focused link's href is requested into this message, and its data is then
                // read under the key "url".
                Message href = view.getHandler().obtainMessage();
                view.requestFocusNodeHref(href);
                String url = href.getData().getString("url");
                // With no url, false is returned and no new window is opened.
                if (url == null) {
                    return false;
                }
                // Loads into the outer webView captured by configureWebView, so the link replaces
                // the current page in this dialog.
                webView.loadUrl(url);
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                TeamsFragment.this.setLoading(true);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                String requestedURL = request.getUrl().toString();
                // Only main-frame failures show the error dialog; failed sub-resources such as
                // images or scripts are ignored.
                if (request.isForMainFrame()) {
                    TeamsFragment.this.showLoadError(error.getErrorCode());
                }
            }

            // Empty override of the older error callback, so only the request-based callback above
            // reacts to errors.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.teams_layout, container);
        getDialog().getWindow().requestFeature(1);
        Splash mainActivity = (Splash) getActivity();
        // Full screen unless the status bar preference is set
        if (!((Boolean) mainActivity.preferences.getSetting((byte) 5)).booleanValue()) {
            getDialog().getWindow().setFlags(1024, 1024);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        WebView webView = (WebView) layout.findViewById(R.id.teamsWebView);
        // Configured here so the clients are in place before onResume loads the page.
        configureWebView(webView);
        return layout;
    }
}
