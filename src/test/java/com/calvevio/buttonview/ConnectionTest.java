package com.calvevio.buttonview;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Job 3: no connection. */
public class ConnectionTest extends KioskTest {

    @Test
    public void noConnectionAndNothingCachedShowsAlertAndToast() {
        server.stop();
        network(false, false);
        launch();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No internet connection detected", shadowOf(alert).getMessage().toString());
        assertEquals("No hay magazines a mostrar", ShadowToast.getTextOfLatestToast());
    }

    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog alert) {
        return org.robolectric.Shadows.shadowOf(alert);
    }
}
