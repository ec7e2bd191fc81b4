/*
 * Launches the menu against the publisher server and checks the catalog flow end to end. It covers
 * the issues request, the cached Issues.xml, and one cell per issue, in order and each labelled
 * FREE. It also checks that the cover and preview images are written to the external cache and
 * drawn in the cells.
 */
package com.calvevio.buttonview;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

/** Job 1: the catalog from the server, with covers and previews in the cache. */
public class CatalogTest extends KioskTest {

    /**
     * Reads pixel (5,5) of the first view inside the cell's third child, which is the cover layout
     * in the order listed by KioskTest.cells.
     */
    private static int coverPixel(MenuActivity menu, String title) {
        return pixel((ImageView) ((ViewGroup) cell(menu, title).getChildAt(2)).getChildAt(0));
    }

    @Test
    public void catalogShowsOneCoverCellPerIssue() {
        MenuActivity menu = launch();
        assertTrue(server.posts.toString(), server.posts.stream().anyMatch(p -> p.startsWith("/api/issues/")
                && p.contains("tk=YOUR_APP_TOKEN") && p.contains("device=android") && p.contains("rt=0")));
        File cache = menu.getExternalCacheDir();
        assertTrue(new File(cache, "Issues.xml").exists());
        assertEquals(Arrays.asList("ENDURO ENERO", "ENDURO FEBRERO", "ENDURO SPRING", "RALLY ABRIL"), titles(menu));
        for (LinearLayout cell : cells(menu))
            assertEquals("FREE", ((TextView) cell.getChildAt(0)).getText().toString());
        waitFor(() -> new File(cache, "enduro-rally.png").exists()
                && new File(cache, "enduro-rally" + "Preview3.png").exists());
        waitFor(() -> coverPixel(menu, "ENDURO SPRING") != NO_IMAGE);
        int spring = coverPixel(menu, "ENDURO SPRING");
        // The spring cover must read mostly red (red above 0xE0, blue below 0x40), which proves
        // the real image replaced the grey placeholder.
        assertTrue(Integer.toHexString(spring), Color.red(spring) > 0xE0 && Color.blue(spring) < 0x40);
    }
}
