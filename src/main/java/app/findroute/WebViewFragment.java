/*
 * Shows the web page whose URL is passed to newInstance in an HTML5WebView, with a banner ad at
 * the bottom. onCreate reads the URL and configures the AdManager. onCreateView wraps the web view
 * in a RelativeLayout, opens a spinner dialog that the page-progress and page-finished callbacks
 * dismiss, starts the load, and requests a banner whose measured size adjustBannerLayout uses to
 * move views up. The ad manager follows the fragment lifecycle: it loads in onResume, pauses in
 * onPause and is destroyed in onDestroy, so onCreate must run before any of these.
 */
package app.findroute;

import android.app.ProgressDialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.fenvozo.android.libraries.model.android.MyApplication;
import com.fenvozo.android.libraries.utils.ads.admob.AdManager;
import com.fenvozo.android.libraries.utils.ads.admob.MyAdView;
import com.fenvozo.android.libraries.view.HTML5WebView;
import com.fenvozo.orariGTT.OrariGTT;
import com.fenvozo.orariGTT.R;
import com.google.android.gms.ads.AdSize;

import analytics.ScreenTracker;

public class WebViewFragment extends Fragment {

    private RelativeLayout layout = null;
    private HTML5WebView webView = null;
    private String url;
    private ProgressDialog progressDialog;
    private AdManager mAdManager;

    /**
     * Creates the fragment with url in its arguments; a null url is stored as it is.
     */
    public static WebViewFragment newInstance(String webViewUrl) {
        WebViewFragment fragment = new WebViewFragment();
        // Kept in the arguments, which the system gives back to a restored fragment.
        Bundle args = new Bundle();
        args.putString("url", webViewUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when no arguments were set; the value is passed unchanged to loadUrl.
        url = getArguments() != null ? getArguments().getString("url") : null;

        // Ad content is rated T, not marked as under the age of consent or as child-directed, and
        // the application's analytics object is attached.
        mAdManager = new AdManager(getActivity())
            .configure(AdManager.MaxAdContentRating.RATING_T,
                AdManager.UnderAgeOfConsent.FALSE,
                AdManager.ChildDirectedTag.FALSE,
                ((OrariGTT) MyApplication.getInstance()).getAnalytics());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new HTML5WebView(getActivity());
        layout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(p);
        // Adds the view returned by getLayout rather than the web view itself.
        layout.addView(webView.getLayout());

        showProgress(getString(R.string.loading));

        // The clients, the URL load and the key listener are set unless the bundle brings back a
        // WebView state. None is saved, so a restored view loads its page again like a fresh one.
        if ( savedInstanceState == null || webView.restoreState(savedInstanceState) == null ) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            webView.setWebChromeClient(
                new WebChromeClient(){
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage cm) {
                        // Returning true reports the console message to the WebView as handled.
                        super.onConsoleMessage(cm);
                        StringBuilder logMsg = new StringBuilder();
                        logMsg.append(cm.message()).append(" -- From line ")
                                .append(cm.lineNumber()).append(" of ")
                                .append(cm.sourceId());
                        return true;
                    }
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        super.onProgressChanged(view, progress);

                        // Reaching full progress or onPageFinished dismisses the dialog; whichever
                        // comes second finds it already dismissed.
                        if (progress == 100
                                && getProgressDialog() != null) {
                            getProgressDialog().dismiss();
                        }
                    }
                }
            );

            webView.setWebViewClient(
                new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        if (getProgressDialog() != null) {
                            getProgressDialog().dismiss();
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning false keeps every link loading inside this WebView instead of
                        // handing it to another app.
                        return false;
                    }
                }
            );

            webView.loadUrl(url);

            webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // The back key goes back in the page while the page has history; otherwise
                    // returning false leaves it unconsumed, so normal back handling happens.
                    if ( keyCode == KeyEvent.KEYCODE_BACK && getWebView().canGoBack() ) {
                        // Only the down event navigates back, but both the down and up events are
                        // consumed, so one press goes back exactly one page.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            getWebView().goBack();
                        }
                        return true;
                    }

                    return false;
                }
            });
        }


        // Recorded under the same screen name whatever url is shown.
        ScreenTracker.INSTANCE.trackScreen(getActivity(), "ServiceAlertWebViewFragment");

        // The callback receives the banner and its measured size; the layout changes apply only
        // while the fragment has an activity.
        mAdManager.showBanner(
                layout,
                AdSize.SMART_BANNER,
                Gravity.BOTTOM,
                getString(R.string.admob_banner_ad_unit_id),
                null,
                (adView, content) -> {
                    return adjustBannerLayout(
                            adView,
                            content);
                }
        );

        return layout;
    }

    /**
     * Moves the drawer pin and the web view above the banner: a banner 50 px tall gives the pin a
     * 65 px bottom margin and the web view a 50 px one. A width of 0 hides the banner. Returns
     * null as the Kotlin Unit result.
     */
    private kotlin.Unit adjustBannerLayout(MyAdView banner, Point size){
        ViewGroup.MarginLayoutParams layoutParams;

        if(getActivity()!=null) {

            View pinSlider = getActivity().findViewById(R.id.navigation_drawer_dragger_pin);
            if (pinSlider != null) {
                layoutParams = (ViewGroup.MarginLayoutParams) pinSlider.getLayoutParams();
                layoutParams.bottomMargin = size.y + 15;
                pinSlider.setLayoutParams(layoutParams);
            }

            if(webView!=null) {
                layoutParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                layoutParams.bottomMargin = size.y;
                webView.setLayoutParams(layoutParams);
            }

            if(size.x==0) {
                banner.setVisibility(View.GONE);
            } else {
                banner.setVisibility(View.VISIBLE);
            }

        }

        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Lets the window resize when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Ads are requested on every resume, paired with the pause in onPause.
        mAdManager.load();
    }

    @Override
    public void onPause() {
        mAdManager.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mAdManager.destroy();
        super.onDestroy();
    }

    private void showProgress(String message) {
        // Each call creates a new dialog and replaces the stored reference; the user can cancel it
        // with the back key.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    private ProgressDialog getProgressDialog(){
        return progressDialog;
    }
    private HTML5WebView getWebView(){
        return webView;
    }
}
