/*
 * Drives the preview overlay and the download of an issue from the menu. Tapping a cover opens a
 * preview with the title, the summary and a Download button; three preview images between arrows
 * appear only on a tablet-sized screen. On Wi-Fi, Download shows a progress dialog, unzips the
 * issue into the external cache, deletes the zip, and records the downloaded flag and version
 * under the zip's name. On mobile data it asks first, with no network it only alerts, and a failed
 * transfer leaves the issue unmarked.
 */
package com.calvevio.buttonview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Job 4 (preview) and job 5 (download). */
public class DownloadTest extends KioskTest {

    /**
     * Done means page 003 is unpacked and the version is stored. For example, enduro-enero needs
     * enduro-enero/003/page.png and enduro-enero.zip_Version equal to 2.
     */
    private static void waitForInstalled(MenuActivity menu, String name, int version) {
        File page = new File(menu.getExternalCacheDir(), name + "/003/page.png");
        waitFor(() -> page.exists() && prefs().getInt(name + ".zip_Version", -1) == version);
        assertTrue(prefs().getBoolean(name + ".zip", false));
        assertFalse(new File(menu.getExternalCacheDir(), name + ".zip").exists());
    }

    @Test
    public void previewShowsTheIssueAndClosesWithX() {
        MenuActivity menu = launch();
        tapCover(menu, "ENDURO FEBRERO");
        assertNotNull(text(root(menu), "Enduro Febrero"));
        assertNotNull(text(root(menu), "Rutas por la montaña"));
        View download = text(root(menu), "Download");
        assertTrue(download.isShown());
        // The default phone-sized configuration has no HorizontalScrollView in the preview.
        assertNull("phone: no preview images", findScroll(root(menu)));
        // Found by the numeric id the preview gives the close image. A shownAlpha of 255 means
        // neither the image nor any parent is faded.
        ImageView close = menu.findViewById(654321 + 1);
        assertEquals(255, shownAlpha(close));
        close.performClick();
        settle();
        assertNull(text(root(menu), "Download"));
        assertEquals(4, cells(menu).size());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void tabletPreviewShowsThreeImagesBetweenArrows() {
        MenuActivity menu = launch();
        // Waits until the third preview is cached so the tablet preview can draw all three images.
        waitFor(() -> new File(menu.getExternalCacheDir(), "enduro-enero" + "Preview3.png").exists());
        tapCover(menu, "ENDURO ENERO");
        HorizontalScrollView scroll = findScroll(root(menu));
        LinearLayout images = (LinearLayout) scroll.getChildAt(0);
        // Five children: the three preview images at positions 1 to 3, with one view on each side
        // for the arrows.
        assertEquals(5, images.getChildCount());
        for (int i = 1; i <= 3; i++)
            assertNotEquals(NO_IMAGE, pixel((ImageView) images.getChildAt(i)));
    }

    @Test
    public void downloadOnWifiSavesUnzipsAndMarksTheIssue() {
        MenuActivity menu = launch();
        tapCover(menu, "ENDURO ENERO");
        text(root(menu), "Download").performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitForInstalled(menu, "enduro-enero", 2);
        waitFor(() -> cell(menu, "ENDURO ENERO").getChildAt(0).getAlpha() == 0);
    }

    @Test
    public void downloadOnMobileDataAsksFirst() {
        MenuActivity menu = launch();
        network(false, true);
        tapCover(menu, "ENDURO SPRING");
        text(root(menu), "Download").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download Magazine with 3G. Are you sure?", shadowOf(confirm).getMessage().toString());
        // No preference key exists until the user confirms.
        assertFalse(prefs().contains("enduro-spring.zip"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForInstalled(menu, "enduro-spring", 1);
    }

    @Test
    public void downloadWithoutNetworkOnlyAlerts() {
        MenuActivity menu = launch();
        network(false, false);
        tapCover(menu, "ENDURO SPRING");
        text(root(menu), "Download").performClick();
        settle();
        assertEquals("You are not connected to internet, please check your connection",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(prefs().contains("enduro-spring.zip"));
    }

    @Test
    public void failedDownloadIsNotMarkedDownloaded() {
        MenuActivity menu = launch();
        tapCover(menu, "ENDURO SPRING");
        // Stopping the server after the preview has opened makes the download itself fail.
        server.stop();
        text(root(menu), "Download").performClick();
        settle();
        assertFalse(prefs().getBoolean("enduro-spring.zip", false));
        assertEquals("FREE shows", 1f, cell(menu, "ENDURO SPRING").getChildAt(0).getAlpha(), 0);
    }

    private static HorizontalScrollView findScroll(View root) {
        return (HorizontalScrollView) find(root, v -> v instanceof HorizontalScrollView);
    }
}
