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
        this.mOriginalOrientation = MeinMainView.Main.getRequestedOrientation();
        this.mCustomViewCallback = callback;
        ((FrameLayout) MeinMainView.Main.getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(-1, -1));
        MeinMainView.Main.getWindow().getDecorView().setSystemUiVisibility(3846);
    }

}
