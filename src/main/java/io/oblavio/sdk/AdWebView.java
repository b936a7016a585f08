/*
 * A WebView that fetches one ad and renders its html. start() checks connectivity, builds
 * parameters from the fields set through the package setters, and runs AdFetchTask on a thread
 * pool. The response returns through handleResponse, which loads the html, eases the height and
 * calls the AdListener once. The stored adReqResult is then read by link handling, expand,
 * hasIfFlag and getAdReqResult, so the setters must run before start().
 */
package io.oblavio.sdk;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * WebView that requests one ad of its type, shows it and handles the links in it.
 */
public class AdWebView extends WebView {

    private String adUnitId;
    private int type;
    private AdListener adListener;
    private ExpandableAdOptions expandableAdOptions;
    private InterstitialAdOptions interstitialAdOptions;
    private JSONObject adReqResult;
    private boolean adLoaded;
    private AdDialog parentDialog;

    public AdWebView(Context context) {
        super(context);
        setupClient();
    }

    public AdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupClient();
    }

    public AdWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupClient();
    }

    /**
     * Called from every constructor. Returning true means the WebView never navigates by itself,
     * so every link goes to handleLink.
     */
    private void setupClient() {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleLink(url);
                return true;
            }
        });
    }

    void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    void setType(int type) {
        this.type = type;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    void setExpandableAdOptions(ExpandableAdOptions expandableAdOptions) {
        this.expandableAdOptions = expandableAdOptions;
    }

    void setInterstitialAdOptions(InterstitialAdOptions interstitialAdOptions) {
        this.interstitialAdOptions = interstitialAdOptions;
    }

    void setParentDialog(AdDialog parentDialog) {
        this.parentDialog = parentDialog;
    }

    boolean isAdLoaded() {
        return adLoaded;
    }

    JSONObject getAdReqResult() {
        return adReqResult;
    }

    boolean existInJSON(JSONObject json, String key) {
        return SdkStore.hasValue(json, key);
    }

    /**
     * True when the ad asks for full screen ("if" is 1) and the interstitial options allow it.
     */
    boolean hasIfFlag() {
        // optInt gives 0 when "if" is missing, so a missing flag and missing interstitial options
        // both yield false.
        return adReqResult != null && adReqResult.optInt("if") == 1
                && interstitialAdOptions != null && interstitialAdOptions.getCanShowFullScreen();
    }

    /**
     * Offline, reports onNoNetwork and starts again once the connection is back. Online, fetches
     * an ad, through the store where the config enables the cache for this type.
     */
    void start() {
        try {
            if (!Network.isOnline(getContext())) {
                // The callback is posted to the main looper so that the listener runs on the main
                // thread, whatever thread called start.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener != null) adListener.onNoNetwork();
                    }
                });
                startWhenConnected();
                return;
            }
            // Only values that were set are sent; the options travel as their toString forms.
            HashMap<String, String> params = new HashMap<>();
            if (adUnitId != null) params.put("aui", adUnitId);
            if (expandableAdOptions != null) params.put("eao", expandableAdOptions.toString());
            if (interstitialAdOptions != null) params.put("iao", interstitialAdOptions.toString());
            // The key carries the type, e.g. type 4 reads "ciat4"; when nothing is stored, the
            // cache is not used.
            boolean useCache = SdkStore.getBoolPref(getContext(), "ciat" + type, false);
            // The thread-pool executor lets several views fetch in parallel instead of queuing on
            // AsyncTask's default serial executor.
            new AdFetchTask(getContext(), this, type, params, useCache).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            // A failure here is only logged, and no listener callback is made.
            Diagnostics.logException(ex);
        }
    }

    private void startWhenConnected() {
        // The application context outlives an Activity context, and the receiver is registered and
        // unregistered on that same context.
        final Context appContext = getContext().getApplicationContext();
        final ConnectivityReceiver receiver = new ConnectivityReceiver();
        receiver.addListener(new ConnectivityReceiver.ConnectivityListener() {
            @Override
            public void onConnected() {
                // Unregistering before start makes each receiver one-shot; if start finds the
                // device offline again, it registers a fresh receiver.
                appContext.unregisterReceiver(receiver);
                start();
            }

            @Override
            public void onDisconnected() {
            }
        });
        appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Each response gives exactly one outcome. A code other than 200 gives onAdFailedToLoad. Code
     * 200 with "result" missing or JSON null gives onNoAd. A present result is shown and gives
     * onAdLoaded. A missing "code" or "html", or a failing "h" read, throws into the catch, which
     * reports a failure instead.
     */
    void handleResponse(JSONObject response) {
        boolean loaded = false;
        try {
            if (response.getInt("code") != 200) {
                onAdFailed("code");
                return;
            }
            if (existInJSON(response, "result")) {
                showAd(response.getJSONObject("result"));
                // Type 2 keeps its size; other types ease to "h" dp when it is present.
                if (type != 2 && existInJSON(adReqResult, "h")) easeHeight(adReqResult.getInt("h"));
                loaded = true;
            }
        } catch (Exception ex) {
            Diagnostics.logException(ex);
            onAdFailed("handleResponse");
            return;
        }
        if (adListener != null) {
            if (loaded) adListener.onAdLoaded();
            else adListener.onNoAd();
        }
    }

    void onAdFailed(String source) {
        Diagnostics.logInfoWithTag("AdWebView", "failed: " + source);
        if (adListener != null) adListener.onAdFailedToLoad();
    }

    private void showAd(JSONObject result) throws Exception {
        // The result is stored before loading so that link handling sees it; if "html" is missing,
        // getString throws after this line and adLoaded stays false.
        adReqResult = result;
        loadDataWithBaseURL(null, result.getString("html"), "text/html", "UTF-8", null);
        adLoaded = true;
    }

    private void easeHeight(int heightDp) {
        // Animates from the current pixel height to "h" dp in pixels over 500 ms, truncated to
        // int: h = 50 gives 100 px at density 2.0 and 75 px at density 1.5.
        ValueAnimator animator = ValueAnimator.ofObject(new EasingEvaluator(500), getHeight(),
                (int) (heightDp * getResources().getDisplayMetrics().density));
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = getLayoutParams();
                // A view not yet laid out may have no params, so a set with match-parent width and
                // zero height is made.
                if (params == null) params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                params.height = ((Number) animation.getAnimatedValue()).intValue();
                setLayoutParams(params);
            }
        });
        animator.start();
    }

    /**
     * oblavio://close dismisses the parent dialog, oblavio://expand opens an expandable ad's
     * child, and any other link is a click.
     */
    private void handleLink(String url) {
        try {
            // A click is reported through AdConsumer with the result's "rt" and "at" before the
            // custom tab opens. Any exception, such as one from a missing result, is logged and
            // the link is not opened.
            if ("oblavio://close".equals(url)) {
                if (parentDialog != null) parentDialog.dismiss();
            } else if ("oblavio://expand".equals(url)) {
                if (type == 3) expand();
            } else {
                new AdConsumer(getContext(), adReqResult.getString("rt"), adReqResult.getString("at"), type);
                new CustomTabsLauncher().launch(getContext(), Uri.parse(url));
            }
        } catch (Exception ex) {
            Diagnostics.logException(ex);
        }
    }

    private void expand() throws Exception {
        // The child is shown in a new view of the same type inside a SlidingAdDialog. This needs
        // an Activity context and the expandable options; transformable maps to 1, otherwise 2,
        // and "dbc" is passed, or null.
        JSONObject child = adReqResult.getJSONObject("child");
        AdWebView childView = new AdWebView(getContext());
        childView.setType(type);
        childView.showAd(child);
        SlidingAdDialog dialog = new SlidingAdDialog((Activity) getContext(), 0,
                expandableAdOptions.getChildEntranceType(), expandableAdOptions.getTransformable() ? 1 : 2,
                child.optString("dbc", null));
        dialog.attachAdView(childView);
        dialog.show();
    }

    void handleWindowFocusChanges(boolean hasFocus) {
        if (hasFocus) onResume();
        else onPause();
    }

    /**
     * Each reader recycles its TypedArray after reading. The defaults are null here, false for
     * expandable, 0 for the entrance type and true for transformable.
     */
    String readAdUnitId(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AdWebView);
        String value = a.getString(R.styleable.AdWebView_adUnitId);
        a.recycle();
        return value;
    }

    boolean readExpandable(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AdWebView);
        boolean value = a.getBoolean(R.styleable.AdWebView_expandable, false);
        a.recycle();
        return value;
    }

    int readChildEntranceType(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AdWebView);
        int value = a.getInt(R.styleable.AdWebView_childEntranceType, 0);
        a.recycle();
        return value;
    }

    boolean readTransformable(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AdWebView);
        boolean value = a.getBoolean(R.styleable.AdWebView_transformable, true);
        a.recycle();
        return value;
    }
}
