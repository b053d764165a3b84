package com.oa.system.USST;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host here (the README's start command; surefire's
 * default run leaves it out). It launches Prelogin as the launcher does, follows the app until it
 * settles, and prints the screen, the URL its WebView shows and the last toast.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Activity screen = Host.launch();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        System.out.println("url:    " + Host.url(screen));
        System.out.println("toast:  " + ShadowToast.getTextOfLatestToast());
    }
}
