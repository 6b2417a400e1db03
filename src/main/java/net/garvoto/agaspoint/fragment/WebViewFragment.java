/*
 * Loads the URL from the "url" argument in a WebView with JavaScript enabled. A progress dialog
 * shows from the start to the finish of each page load. The back key steps through the WebView's
 * history before leaving the fragment. The action bar is hidden while the fragment is started and
 * shown again when it stops.
 */
package net.garvoto.agaspoint.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.garvoto.agaspoint.util.Utilities;
import net.garvoto.android.agaspoint.R;

public class WebViewFragment extends BetterFragment implements View.OnKeyListener {
    private View mView;
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached, so the page loads only once per fragment instance and is kept on
        // return from the back stack.
        if (mView == null) {
            mView = inflater.inflate(R.layout.webview, null);
            mView.setOnKeyListener(this);

            mWebView = mView.findViewById(R.id.webview);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    // Paired with hideProgressDialog in onPageFinished; every page navigation
                    // shows the dialog again.
                    Utilities.showProgressDialog(getContext(), getString(R.string.loading));
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    Utilities.hideProgressDialog();
                }
            });
            mWebView.setWebChromeClient(new WebChromeClient());

            mWebView.loadUrl(getArguments().getString("url", ""));
        } else {
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        }

        return mView;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Only the press steps back; the release that follows it would step back a second page.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
        }

        // With no history left, or for any other key, the event is left to normal handling, which
        // leaves the fragment.
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Hidden here and shown again in onStop, so the bar is only absent while this fragment is
        // started.
        getMainActivity().getSupportActionBar().hide();
    }

    @Override
    public void onStop() {
        super.onStop();

        getMainActivity().getSupportActionBar().show();
    }
}
