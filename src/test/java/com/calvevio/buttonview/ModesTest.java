/*
 * Runs the menu in its viewer and single-issue modes against the test server. The viewer tests
 * cover the guest catalog, issue folders found on external storage, login, login kept across
 * launches, logout and a refused password. The single-issue test checks that the expansion file is
 * unpacked into the cache once per version and that the issue opens in the reader at once. Each
 * test sets its mode flag on Utilidades before it launches the activity.
 */
package com.calvevio.buttonview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calvevio.buttonview.Utils.Utilidades;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 14 (viewer) and job 15 (single issue). */
public class ModesTest extends KioskTest {

    /**
     * The folder on external storage where the viewer looks for issue folders held on the device.
     */
    private static File enduroMagazine() {
        return new File(Environment.getExternalStorageDirectory(), "EnduroMagazine");
    }

    /**
     * Opens the Login dialog, types into the first two EditText children of its view as user and
     * password, and confirms with the positive button, so it depends on that field order in the
     * dialog.
     */
    private static void login(MenuActivity menu, String user, String pass) {
        text(root(menu), "Login").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(user);
        ((EditText) fields.getChildAt(1)).setText(pass);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void viewerListsTheGuestCatalogAndTheIssueFoldersItHolds() throws Exception {
        Utilidades.isViewer = true;
        File local = install("enduro-febrero", enduroMagazine());
        MenuActivity menu = launch();
        assertTrue(enduroMagazine().isDirectory());
        // The guest catalog is fetched with exactly one allMagazines post carrying the init
        // account's credentials.
        assertEquals(1, posts("/api/allMagazines/?em=init%40publisher.example&pw=YOUR_INIT_PASSWORD&rt=0"));
        // The installed folder shows up upper-cased with its hyphen, next to the catalog's titles.
        assertEquals(Arrays.asList("ENDURO ENERO", "ENDURO SPRING", "ENDURO-FEBRERO"), titles(menu));
        tapCover(menu, "ENDURO-FEBRERO");
        // Tapping the local cover starts the reader with the folder's own path as its url extra.
        Intent reader = shadowOf(menu).getNextStartedActivity();
        assertEquals(local.getPath(), reader.getStringExtra("url"));
    }

    @Test
    public void loginAddsTheAccountsIssuesIsKeptAndLogoutReturnsToTheGuest() {
        Utilidades.isViewer = true;
        MenuActivity menu = launch();
        text(root(menu), "Login").performClick();
        // Cancelling with the negative button must leave the login preference false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse("cancelled: not logged in", prefs().getBoolean("login", false));
        login(menu, "rider@publisher.example", "rider-pass");
        // Login answers arrive asynchronously, so the test waits until the account's issue appears
        // in the list.
        waitFor(() -> titles(menu).contains("RALLY ABRIL"));
        assertEquals(Arrays.asList("ENDURO ENERO", "ENDURO SPRING", "RALLY ABRIL"), titles(menu));
        assertEquals("rider@publisher.example", prefs().getString("user", ""));

        // A fresh activity must read the stored login and show the account's issues again without
        // logging in.
        MenuActivity next = launch();
        assertEquals(Arrays.asList("ENDURO ENERO", "ENDURO SPRING", "RALLY ABRIL"), titles(next));
        text(root(next), "Logout").performClick();
        waitFor(() -> !titles(next).contains("RALLY ABRIL"));
        assertEquals(Arrays.asList("ENDURO ENERO", "ENDURO SPRING"), titles(next));
        assertNotNull(text(root(next), "Login"));
    }

    @Test
    public void wrongPasswordAddsNoIssues() {
        Utilidades.isViewer = true;
        MenuActivity menu = launch();
        login(menu, "rider@publisher.example", "wrong");
        // The second allMagazines post is the login attempt after the guest fetch. Waiting for it
        // and then settling lets any answer reach the list before the list is checked.
        waitFor(() -> posts("/api/allMagazines/") == 2);
        settle();
        assertEquals(Arrays.asList("ENDURO ENERO", "ENDURO SPRING"), titles(menu));
    }

    @Test
    public void singleIssueIsUnpackedOncePerVersionAndOpenedAtOnce() throws Exception {
        Utilidades.isSingle = true;
        String pkg = context().getPackageName();
        // The "1" in the expansion file name is the version code that the final assertion relies
        // on.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.1." + pkg + ".obb");
        obb.getParentFile().mkdirs();
        saveZip("enduro-enero", obb);
        File issue = new File(context().getCacheDir(), "singleissue/enduro-enero");
        // The first launch must unpack the issue and move the expansion file away. A one-byte file
        // then takes its place, and the second launch must leave it untouched because the version
        // has not changed.
        for (int launch = 0; launch < 2; launch++) {
            MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
            // The reader is started asynchronously after unpacking, so the test waits for a
            // started activity.
            waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
            Intent reader = shadowOf(menu).getNextStartedActivity();
            assertEquals(MainScrollActivity.class.getName(), reader.getComponent().getClassName());
            assertEquals(issue.getPath(), reader.getStringExtra("url"));
            assertEquals("EnduroMagazine", reader.getStringExtra("magName"));
            assertTrue(new File(issue, "003/page.png").exists());
            if (launch == 0) {
                assertFalse("the expansion file is moved in", obb.exists());
                Files.write(obb.toPath(), new byte[]{1});
            }
        }
        assertTrue("same versionCode: not unpacked again", obb.exists());
    }
}
