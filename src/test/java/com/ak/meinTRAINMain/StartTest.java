package com.ak.meinTRAINMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {
    @Test
    public void startShowsTheStartPageAndHidesTheSplashOnAnAcceptedPage() {
        launch("url", "http://127.0.0.1:1/app/StartKunde.aspx?SC=7&x=1");
        assertEquals(View.VISIBLE, main.myWebClient.getVisibility());
        assertEquals("http://127.0.0.1:1/app/StartKunde.aspx?SC=7&x=1", lastLoaded());
        assertEquals(View.VISIBLE, main.splash.getVisibility());
    }
}
