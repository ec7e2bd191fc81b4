package com.calvevio.buttonview;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

/** Job 1: the catalog from the server, with covers and previews in the cache. */
public class CatalogTest extends KioskTest {

    @Test
    public void catalogShowsOneCoverCellPerIssue() throws Exception {
        MenuActivity menu = launch();
        assertTrue(server.posts.get(0), server.posts.stream().anyMatch(p -> p.startsWith("/api/issues/")
                && p.contains("tk=YOUR_APP_TOKEN") && p.contains("device=android") && p.contains("rt=0")));
        File cache = menu.getExternalCacheDir();
        assertTrue(new File(cache, "Issues.xml").exists());
        assertEquals(Arrays.asList("ENDURO ENERO", "ENDURO FEBRERO", "ENDURO SPRING", "RALLY ABRIL"), titles(menu));
        for (LinearLayout cell : cells(menu))
            assertEquals("FREE", ((TextView) cell.getChildAt(0)).getText().toString());
        waitFor(() -> new File(cache, "enduro-rally.png").exists()
                && new File(cache, "enduro-rally" + "Preview3.png").exists());
        System.out.println(new File(cache, "Issues.xml").length());
        ImageView cover = (ImageView) ((android.view.ViewGroup) cell(menu, "ENDURO SPRING").getChildAt(2)).getChildAt(0);
        System.out.println(((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(5, 5));
    }
}
