/*
 * The constructor builds a view tree in which layout holds contentView, which holds this WebView,
 * and above it customViewContainer, hidden at first. A wrapping chrome client is always installed.
 * When a page asks for full screen, it moves the supplied view into the container and hides the
 * page. When full screen ends, it reverses that and notifies the stored callback. Any client set
 * later is wrapped rather than installed as is.
 */
package com.fenvozo.android.libraries.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * WebView with its own container for HTML5 pages: JavaScript and DOM storage are on, and a video
 * that asks for full screen is shown over the page in the container until it leaves full screen.
 * The container ({@link #getLayout()}) is what goes into the screen's layout.
 */
public class HTML5WebView extends WebView {
    private final FrameLayout layout;
    private final FrameLayout contentView;
    private final FrameLayout customViewContainer;
    /**
     * customView and customViewCallback are set together on show and cleared together on hide, so
     * a non-null customView means full screen is active.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public HTML5WebView(Context context) {
        super(context);
        layout = new FrameLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView = new FrameLayout(context);
        customViewContainer = new FrameLayout(context);
        customViewContainer.setVisibility(View.GONE);
        layout.addView(contentView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layout.addView(customViewContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The WebView now has a parent, so adding it to another layout would throw; callers add
        // the container instead.
        contentView.addView(this, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // This calls super because this class's own setWebChromeClient would wrap a second time;
        // the null inner client leaves only the base behaviour.
        super.setWebChromeClient(new FullScreenChromeClient(null));
    }

    /** The container holding the page and, while a video plays full screen, the video's view. */
    public View getLayout() {
        return layout;
    }

    /** The given client gets every callback; full-screen video stays handled here. */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(new FullScreenChromeClient(client));
    }

    private class FullScreenChromeClient extends WebChromeClient {
        private final WebChromeClient client;

        FullScreenChromeClient(WebChromeClient client) {
            this.client = client;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second request while a video is already full screen is refused at once through its
            // own callback, and the first view stays in place.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            customViewContainer.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            customViewContainer.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        }

        @Override
        public void onHideCustomView() {
            if (customView == null) {
                return;
            }
            customViewContainer.removeView(customView);
            customViewContainer.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            customView = null;
            // The callback is notified only after the page is visible again and customView is
            // cleared.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (client != null) {
                client.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Only progress and console messages reach the wrapped client; with none set, console
            // messages get WebChromeClient's default answer.
            return client != null ? client.onConsoleMessage(consoleMessage)
                    : super.onConsoleMessage(consoleMessage);
        }
    }
}
