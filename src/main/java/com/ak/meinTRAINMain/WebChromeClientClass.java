/*
 * Shows web-page video fullscreen by laying WebView's custom view over the whole decor view of
 * MeinMainView.Main with immersive system-UI flags. Hiding removes that view, restores the saved
 * orientation and tells WebView through the saved callback. Show and hide share the three fields
 * as a pair: a show request while a view is already up hides the current one and does not show the
 * new one.
 */
package com.ak.meinTRAINMain;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public class WebChromeClientClass extends WebChromeClient {
    private View mCustomView;
    private int mOriginalOrientation;
    private CustomViewCallback mCustomViewCallback;

    @Override
    public Bitmap getDefaultVideoPoster() {
        // No poster is returned while the main activity instance is not yet set.
        if (MeinMainView.Main == null) {
            return null;
        }

        return BitmapFactory.decodeResource(MeinMainView.Main.getApplicationContext().getResources(), R.drawable.video_poster);
    }

    @Override
    public void onHideCustomView() {
        ((FrameLayout) MeinMainView.Main.getWindow().getDecorView()).removeView(this.mCustomView);
        this.mCustomView = null;
        MeinMainView.Main.setRequestedOrientation(this.mOriginalOrientation);
        // Expects an earlier onShowCustomView, because with no saved callback this call would
        // throw on a null reference.
        this.mCustomViewCallback.onCustomViewHidden();
        this.mCustomViewCallback = null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (this.mCustomView != null) {
            onHideCustomView();
            return;
        }
        this.mCustomView = view;
        // The orientation is saved so onHideCustomView can restore it after fullscreen playback.
        this.mOriginalOrientation = MeinMainView.Main.getRequestedOrientation();
        this.mCustomViewCallback = callback;
        ((FrameLayout) MeinMainView.Main.getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        MeinMainView.Main.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

}
