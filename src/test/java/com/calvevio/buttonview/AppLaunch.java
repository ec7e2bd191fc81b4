package com.calvevio.buttonview;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its users do, in Robolectric, its host here: MenuActivity on Wi-Fi against the
 * server at Utilidades' URLs (start stubs/PublisherServer.java first), and prints what the menu
 * shows. Not a test: run it with mvn test -Dtest=AppLaunch
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {

    @Test
    public void launch() {
        KioskTest.network(true, false);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        for (int i = 0; i < 5; i++)
            KioskTest.settle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Alert: " + (alert == null ? null : shadowOf(alert).getMessage()));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Issues shown: " + KioskTest.titles(menu));
    }
}
