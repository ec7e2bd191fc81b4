/*
 * Checks offline behaviour with the server stopped and both networks down. The menu shows its
 * no-connection alert. When nothing is cached it also shows a toast; otherwise it lists the issues
 * already installed in the cache, which can still be opened in the reader.
 */
package com.calvevio.buttonview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Job 3: no connection. */
public class ConnectionTest extends KioskTest {

    private static void assertNoConnectionAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No internet connection detected", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void noConnectionAndNothingCachedShowsAlertAndToast() {
        server.stop();
        network(false, false);
        launch();
        assertNoConnectionAlert();
        assertEquals("No hay magazines a mostrar", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installedIssuesStayListedOfflineAndReadable() throws Exception {
        // Installing at version 2 before launch puts the folder and its preferences in place, so
        // the offline menu lists the issue from disk; its title is the folder name upper-cased.
        File folder = downloaded("enduro-enero", 2);
        server.stop();
        network(false, false);
        MenuActivity menu = launch();
        assertNoConnectionAlert();
        assertEquals(Arrays.asList("ENDURO-ENERO"), titles(menu));
        tapCover(menu, "ENDURO-ENERO");
        assertEquals(folder.getPath(), shadowOf(menu).getNextStartedActivity().getStringExtra("url"));
    }
}
