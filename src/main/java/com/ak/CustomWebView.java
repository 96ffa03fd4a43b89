/*
 * Runs a WebView with a custom Back-key handler. Its constructors pass straight to WebView's
 * matching constructors. The Back key is caught before the input method sees it, and the handler
 * runs a script in the shared main web view that removes focus from the active page element.
 */
package com.ak;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ak.meinTRAINMain.MeinMainView;

public class CustomWebView extends WebView {

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle, int defStyleres) {
        super(context, attrs, defStyle, defStyleres);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme fires while the soft keyboard still has the key, so the blur script runs
        // first. It targets the static MeinMainView.Main, which is not necessarily this view, and
        // the event still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            MeinMainView.Main.loadUrl("javascript:(function() { document.activeElement.blur(); })();");

        return super.onKeyPreIme(keyCode, event);
    }
}
