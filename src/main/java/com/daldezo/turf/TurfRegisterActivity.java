/*
 * Runs registration as a ViewPager wizard whose pages are built on demand by createPageView or
 * createFlowPageView and whose length is pageCount. In the username flow, page 0 checks the name
 * as it is typed. Its next button leads to the name-choice pages, and its taken hint leads to the
 * send-code and code-entry pages. Callbacks from TurfShared or from the Turf in turfRef come back
 * to the UI thread to move the pager, setting errorViewId so that the rebuilt page reveals an
 * error. A pending code entry's user name is kept in the "t_register_temp" preferences.
 */
package com.daldezo.turf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

import se.turfwars.android.R;

/**
 * Registration screen holding two wizards: a username flow, and an email flow used when the
 * launching intent carries "regEmailActivity". pageCount is the page count the adapter reports.
 */
public class TurfRegisterActivity extends FragmentActivity {

    /**
     * Identity marker set as the welcome page's tag; RegisterPagerAdapter compares tags against it
     * by reference to decide which pages survive a data change.
     */
    final static Object pageTagMarker = new Object();
    ViewPager pager;
    /**
     * Name kept from the last check, or null after a too-short, too-long or failed check. It fills
     * the welcome input and the later pages, and it is the value that registration and code
     * requests send.
     */
    String userName = "";
    private String email = "";
    /**
     * Resource id of the error view that the next page to be built should reveal. The page
     * builders make it visible and reset it to 0, so each error shows only once.
     */
    int errorViewId;
    /**
     * Pages the adapter reports: 1 shows only the welcome page, 3 is a username variant, and 5 is
     * the code-entry variant or the email flow.
     */
    int pageCount = 1;
    /**
     * Chooses the pages after the welcome page: 0 gives name choice, and any other value gives
     * send-code and code entry.
     */
    private int layoutVariant = 0;

    /**
     * Static, so it is shared across activity instances, and weak, so it does not keep the Turf
     * alive; the email pages finish the activity when it is unset or has been cleared.
     */
    private static WeakReference<Turf> turfRef;
    /**
     * Checkbox state captured when the email is submitted and sent later with the mail code.
     */
    private boolean marketingOptIn;

    /**
     * Username-flow positions: with layoutVariant 0, position 1 is name choice and 2 or more is
     * its progress page; otherwise 1 is send code, 2 its progress page, 3 code entry, and 4 or
     * more the code progress page. Only page 0 gets pageTagMarker.
     */
    final View createPageView(int position, LayoutInflater inflater) {
        View v;

        if (position == 0) {
            v =  createWelcomePage(inflater);
            v.setTag(TurfRegisterActivity.pageTagMarker);
        } else if (layoutVariant == 0) {
            if (position == 1) {
                v = createNameChoicePage(inflater);
            } else {
                v = inflater.inflate(LayoutIds.nameChoiceProgressPage, null);
            }
        } else {
            if (position == 1) {
                v = createSendCodePage(inflater);
            } else if (position == 2) {
                v = inflater.inflate(LayoutIds.sendCodeProgressPage, null);
            } else if (position == 3) {
                v = createCodeEntryPage(inflater);
            } else {
                v = inflater.inflate(LayoutIds.codeEntryProgressPage, null);
            }
        }
        return v;
    }

    /**
     * Scans only the direct children of the content frame, so the NonSwipeableViewPager must be a
     * top-level view of the activity layout, or onCreate fails with the RuntimeException below.
     * The pager is given an id because FragmentPagerAdapter tags its fragments with the
     * container's id.
     */
    private ViewPager findPager(FrameLayout v) {
        ViewPager pager = null;
        final int count =  v.getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = v.getChildAt(i);
            if (child instanceof NonSwipeableViewPager) {
                pager = (ViewPager)child;
                pager.setId(17426);
                break;
            }
        }

        if (pager == null) throw new RuntimeException("Cant find NonSwipeableViewPager");

        return pager;
    }

    // Fades the first view in and every other visible view out.
    final void transitionViews(int showAnimId, int hideAnimId, View toShow, View... toHide) {
        // A view that is already visible, or that already has an animation attached, is left
        // alone, so overlapping calls do not restart a fade. Its visibility changes only when the
        // fade-in ends.
        if (toShow != null && toShow.getVisibility() != View.VISIBLE && toShow.getAnimation() == null) {
            final Animation showAnimation = AnimationUtils.loadAnimation(this, showAnimId);
            final View shown = toShow;
            showAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    shown.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            toShow.startAnimation(showAnimation);
        }

        // toHide must not contain null. Only views that are VISIBLE fade out, and they end
        // INVISIBLE, so they keep their layout space.
        for (View v : toHide) {
            if (v.getVisibility() == View.VISIBLE && v.getAnimation() == null) {
                final Animation hideAnimation = AnimationUtils.loadAnimation(this, hideAnimId);
                final View hidden = v;
                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            hidden.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                v.startAnimation(hideAnimation);
            }
        }
    }

    /**
     * Supplies empty beforeTextChanged and onTextChanged so subclasses such as
     * RegisterNameTextWatcher only implement afterTextChanged.
     */
    static abstract class AbstractRegisterTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }
    }

    /**
     * Page 1 when layoutVariant is 0: it shows userName, reveals and clears any pending
     * errorViewId, and registers the name when next is tapped.
     */
    private View createNameChoicePage(LayoutInflater inflater) {
        final View view = inflater.inflate(LayoutIds.nameChoicePage, null);
        TextView nextBtn = (TextView)view.findViewById(ViewIds.nextButton);
        TextView backBtn = (TextView)view.findViewById(ViewIds.backButton);
        TextView nameEdit = (TextView)view.findViewById(ViewIds.enteredValueText);
        nameEdit.setText(this.userName);

        if (errorViewId != 0) {
            view.findViewById(errorViewId).setVisibility(View.VISIBLE);
            errorViewId = 0;
        }

        nextBtn.setOnClickListener(new RegisterNameCheckClickListener(this, view));

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });

        return view;
    }

    /**
     * Returns true when it handled back. From any page except 0 it removes the cached user, so
     * onResume will not jump back to code entry, and returns to page 0. RegisterPageChangeListener
     * then trims pageCount to 1 once scrolling settles.
     */
    private boolean handleBack() {
        if (pager.getCurrentItem() != 0) {
            getTempPrefs().edit().remove("register_cached_user").commit();
            pager.setCurrentItem(0);
            return true;
        }
        return false;
    }

    /**
     * The only key this code uses in this file is "register_cached_user". commit() writes
     * synchronously, so the change is done before the next step runs.
     */
    final SharedPreferences getTempPrefs() {
        return getSharedPreferences("t_register_temp", MODE_PRIVATE);
    }

    /**
     * Page 3 when layoutVariant is 1: it submits the typed code for userName and shows progress
     * page 4 meanwhile. On ok, the token is saved only if non-empty, the cached user is removed,
     * and the activity finishes with RESULT_OK. On error, the pages are rebuilt and page 3 reveals
     * errorText.
     */
    private View createCodeEntryPage(LayoutInflater inflater) {
        final View v = inflater.inflate(LayoutIds.codeEntryPage, null);
        final EditText codeEdit = (EditText) v.findViewById(ViewIds.input);
        TextView sendBtn = (TextView) v.findViewById(ViewIds.nextButton);
        TextView backBtn = (TextView)v.findViewById(ViewIds.backButton);
        TextView nameEdit = (TextView)v.findViewById(ViewIds.enteredValueText);
        nameEdit.setText(userName);

        if (errorViewId != 0) {
            v.findViewById(errorViewId).setVisibility(View.VISIBLE);
            errorViewId = 0;
        }

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(codeEdit);
                pager.setCurrentItem(4);

                TurfShared.scc(userName, codeEdit.getText().toString(), new TurfShared.sccCallback() {
                    TurfHttpHandler client = new TurfHttpHandler(v.getContext());

                    @Override
                    public void ok(String token) {
                        if (!"".equals(token)) {
                            Turf.saveToken(v.getContext(), token);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Be sure there is no cached user name left in the saved prefs after success
                                getTempPrefs().edit().remove("register_cached_user").commit();
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }

                    @Override
                    public void error() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                errorViewId = ViewIds.errorText;
                                pager.getAdapter().notifyDataSetChanged();
                                pager.setCurrentItem(3);
                            }
                        });
                    }

                    @Override
                    public String did() {
                        return client.did();
                    }

                    @Override
                    public String userLocale() {
                        return client.userLocale();
                    }

                    @Override
                    public byte[] byteArrayFromUrlWithPost(String s, byte[] p) {
                        return client.byteArrayFromUrlWithPost(s, p);
                    }
                });
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });

        return v;
    }

    /**
     * Page 1 when layoutVariant is 1, reached from the taken hint: it shows userName, reveals any
     * pending error once, and asks for a code through RegisterSendCodeClickListener when next is
     * tapped.
     */
    private View createSendCodePage(LayoutInflater inflater) {
        final View view = inflater.inflate(LayoutIds.sendCodePage, null);
        TextView nextBtn = (TextView) view.findViewById(ViewIds.nextButton);
        TextView backBtn = (TextView)view.findViewById(ViewIds.backButton);
        TextView nameEdit = (TextView)view.findViewById(ViewIds.enteredValueText);
        nameEdit.setText(userName);

        if (errorViewId != 0) {
            view.findViewById(errorViewId).setVisibility(View.VISIBLE);
            errorViewId = 0;
        }

        nextBtn.setOnClickListener(new RegisterSendCodeClickListener(this, view));

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });

        return view;
    }

    /**
     * Page 0 of the username flow. Every hint, the next button and the indicator start INVISIBLE,
     * because transitionViews fades in only views that are not VISIBLE and fades out only views
     * that are.
     */
    private View createWelcomePage(LayoutInflater inflater) {
        final int inAnim = R.anim.register_hint_in;
        final int outAnim = R.anim.register_hint_out;
        final View root = inflater.inflate(LayoutIds.welcomePage, null);

        final EditText input = (EditText) root.findViewById(ViewIds.input);
        input.setText(userName);

        final View check = root.findViewById(ViewIds.checkingIndicator);
        final TextView nextButton = (TextView)root.findViewById(ViewIds.nextButton);
        final TextView errorHint = (TextView)root.findViewById(ViewIds.errorText);
        final TextView tooShortHint = (TextView)root.findViewById(ViewIds.alternateErrorText);
        final TextView tooLongHint = (TextView)root.findViewById(ViewIds.nameTooLongText);
        final TextView takenHint = (TextView)root.findViewById(ViewIds.nameTakenText);

        nextButton.setVisibility(View.INVISIBLE);
        errorHint.setVisibility(View.INVISIBLE);
        tooShortHint.setVisibility(View.INVISIBLE);
        tooLongHint.setVisibility(View.INVISIBLE);
        takenHint.setVisibility(View.INVISIBLE);
        check.setVisibility(View.INVISIBLE);

        TextWatcher w = new RegisterNameTextWatcher(this, root, inAnim, outAnim, nextButton, errorHint, tooShortHint, tooLongHint, takenHint, check);
        input.addTextChangedListener(w);

        // An available name continues to the name-choice page. layoutVariant and pageCount are set
        // before notifyDataSetChanged so that page 1 is built as the right variant and index 1
        // exists.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(input);
                layoutVariant = 0;
                pageCount = 3;
                pager.getAdapter().notifyDataSetChanged();
                pager.setCurrentItem(1);
            }
        });

        // A taken name opens the send-code variant instead; pageCount is 3 here and grows to 5
        // only once a code has been sent.
        takenHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(input);
                layoutVariant = 1;
                pageCount = 3;
                pager.getAdapter().notifyDataSetChanged();
                pager.setCurrentItem(1);
            }
        });


        return root;
    }

    /**
     * Without this call the email pages log an error and finish; the weak reference may also be
     * cleared later, with the same result.
     */
    public static void setTurfRef(Turf turf) {
        turfRef = new WeakReference<Turf>(turf);
    }

    /**
     * Back first rewinds the wizard to page 0; only on page 0 does it fall through to the default
     * handling.
     */
    @Override
    public void onBackPressed() {
        if (!handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle b = getIntent().getExtras();

        // Saved page fragments are not restored: they would come back without a viewCreator.
        super.onCreate(null);
        setContentView(LayoutIds.registerActivity);

        // Only the presence of the "regEmailActivity" extra matters, not its value; with no extras
        // the username flow is used.
        boolean isEmailFlow = false;

        if (b != null) {
            isEmailFlow = b.containsKey("regEmailActivity");
        }

        pager = findPager((FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content));

        pager.addOnPageChangeListener(new RegisterPageChangeListener(this));
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's fragment is resumed.
        pager.setAdapter(new RegisterPagerAdapter(this, getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, isEmailFlow));
    }

    /**
     * A cached user means a code was sent earlier, so the wizard reopens at code entry: userName
     * comes from the cache, layoutVariant becomes 1, pageCount 5, and page 3 is shown. The count
     * is raised before setCurrentItem so that index 3 exists.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (getTempPrefs().contains("register_cached_user")) {
            userName = getTempPrefs().getString("register_cached_user", null);
            layoutVariant = 1;
            pageCount = 5;
            pager.getAdapter().notifyDataSetChanged();
            pager.setCurrentItem(3);
        }
    }

    private void hideKeyboard(EditText view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pager.getWindowToken(), 0);
    }

    /**
     * Email-flow positions: 0 is email entry, 1 its progress page, 2 mail-code entry, 3 its
     * progress page, and 4 or more a done page whose button finishes the activity. pageCount stays
     * 1 until an email is submitted.
     */
    final View createFlowPageView(int position, LayoutInflater inflater) {
        View v;

        if (position == 0) {
            v = createEmailPage(inflater);
        } else if (position == 1) {
            v = inflater.inflate(LayoutIds.emailProgressPage, null);
        } else if (position == 2) {
            v = createMailCodePage(inflater);
        } else if (position == 3) {
            v = inflater.inflate(LayoutIds.mailCodeProgressPage, null);
        } else {
            v = inflater.inflate(LayoutIds.mailDonePage, null);
            TextView nextButton = (TextView) v.findViewById(ViewIds.nextButton);

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        return v;
    }

    /**
     * Page 2 of the email flow: it sends the typed code and the opt-in flag through turf.shared
     * and shows progress page 3 meanwhile. Success moves to the done page 4. An error reveals
     * errorText directly on this page's view, not through errorViewId, and returns to page 2.
     */
    private View createMailCodePage(LayoutInflater inflater) {
        final View root = inflater.inflate(LayoutIds.mailCodePage, null);
        final EditText input = (EditText) root.findViewById(ViewIds.input);
        TextView nextButton = (TextView) root.findViewById(ViewIds.nextButton);
        TextView backButton = (TextView)root.findViewById(ViewIds.backButton);
        TextView emailText = (TextView) root.findViewById(ViewIds.enteredValueText);
        emailText.setText(email);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(input);
                pager.setCurrentItem(3);

                if (TurfRegisterActivity.turfRef == null) {
                    Log.e("RegisterActivity", "ERROR", new Exception("Weakreference of turf object is null"));
                    finish();
                } else {
                    Turf turf = turfRef.get();

                    if (turf == null) {
                        Log.e("RegisterActivity", "ERROR2", new Exception("Turf object is null of weak reference"));
                        finish();
                    } else {
                        turf.shared.registerMailCode(input.getText().toString(), marketingOptIn, new RegisterEmailResult() {
                            @Override
                            public void error() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        root.findViewById(ViewIds.errorText).setVisibility(View.VISIBLE);
                                        pager.setCurrentItem(2);
                                    }
                                });
                            }

                            @Override
                            public void success() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pager.setCurrentItem(4);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(0);
            }
        });

        return root;
    }

    private View createEmailPage(LayoutInflater inflater) {
        final View root = inflater.inflate(LayoutIds.emailPage, null);
        final EditText input = (EditText) root.findViewById(ViewIds.input);
        TextView nextButton = (TextView) root.findViewById(ViewIds.nextButton);
        TextView backButton = (TextView)root.findViewById(ViewIds.backButton);
        final CheckBox checkBox = (CheckBox) root.findViewById(ViewIds.checkBox);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(input);
                marketingOptIn = checkBox.isChecked();
                email = input.getText().toString();
                // pageCount must reach 5 before setCurrentItem(1); with only one page the move
                // would be clamped to index 0.
                pageCount = 5;
                pager.getAdapter().notifyDataSetChanged();
                pager.setCurrentItem(1);

                if (turfRef == null) {
                    Log.e("RegisterActivity", "ERROR", new Exception("Weakreference of turf object is null"));
                    finish();
                } else {
                    Turf turf = turfRef.get();

                    if (turf == null) {
                        Log.e("RegisterActivity", "ERROR2", new Exception("Turf object is null of weak reference"));
                        finish();
                    } else {
                        // On error the pager returns to page 0, where errorText is revealed on
                        // this page's own view. Since flowMode keeps existing pages in place, that
                        // view remains when RegisterPageChangeListener later trims pageCount to 1.
                        turf.shared.registerMail(email, new RegisterEmailResult() {
                            @Override
                            public void error() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        root.findViewById(ViewIds.errorText).setVisibility(View.VISIBLE);
                                        pager.setCurrentItem(0);
                                    }
                                });
                            }

                            @Override
                            public void success() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pager.setCurrentItem(2);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        return root;
    }

    /**
     * Fragment with no state of its own: getItem sets viewCreator right after construction, and
     * the page view comes entirely from it.
     */
    public static class ItemFragment extends Fragment {
        interface ViewCreator {
            View onCreateView(LayoutInflater inflater,
                    ViewGroup container, Bundle savedInstanceState);
        }

        public ViewCreator viewCreator;

        @Override
        public View onCreateView(LayoutInflater inflater,
                ViewGroup container, Bundle savedInstanceState) {
            // The activity restores no fragments, so the adapter has always set viewCreator.
            if (viewCreator == null) return null;

            return viewCreator.onCreateView(inflater, container, savedInstanceState);
        }
    }

    /**
     * Pages without a eulaLink view are left untouched. A click opens a dialog holding a WebView
     * that loads TurfShared.getEULAUrl(). Its WebViewClient keeps link navigation inside that
     * WebView, and the close button dismisses the dialog.
     */
    final void setupEulaLink(final View root) {
        View el = root.findViewById(ViewIds.eulaLink);

        if (el == null) return;

        el.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder b = new AlertDialog.Builder(root.getContext());
                WebView wv = new WebView(root.getContext());
                wv.setWebViewClient(new WebViewClient());
                wv.setWebChromeClient(new WebChromeClient());
                wv.loadUrl(TurfShared.getEULAUrl());
                b.setView(wv);
                b.setNegativeButton(StringIds.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                b.show();
            }
        });
    }
}
