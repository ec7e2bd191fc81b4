/*
 * Covers both delete paths reached from the Preferences menu. The delete-issues screen gets its
 * list through the magZips extra and toggles a selection by tapping covers or using Select All and
 * Unselect All. On Remove it deletes the chosen folders, clears their downloaded flag, sets their
 * version to -1 and returns the count, after which the menu shows FREE again for those cells.
 * Delete all issues does the same for every installed issue without a screen. Cancel and a missing
 * extra delete nothing.
 */
package com.calvevio.buttonview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Job 11 (delete issues) and job 12 (delete all issues). */
public class DeleteTest extends KioskTest {

    /**
     * The selection shows as the fill colour of the cover's GradientDrawable background, so
     * comparing colours tells a selected cover from an unselected one.
     */
    private static int border(DeleteMagsActivity screen, int i) {
        ImageView cover = (ImageView) cells(screen).get(i).getChildAt(2);
        return ((GradientDrawable) cover.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void deleteIssuesRemovesTheSelectedOnesAndReturnsTheCount() throws Exception {
        File enero = downloaded("enduro-enero", 2);
        File spring = downloaded("enduro-spring", 1);
        MenuActivity menu = launch();
        // Waits for the cached cover so the delete screen has an image to show rather than the
        // placeholder.
        waitFor(() -> new File(menu.getExternalCacheDir(), "enduro-spring.png").exists());
        pick(menu, "Preferences", "Delete issues");
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        DeleteMagsActivity screen = Robolectric.buildActivity(DeleteMagsActivity.class, started.intent).setup().get();
        assertEquals(Arrays.asList("Enduro Enero", "Enduro Spring"), titles(screen));
        assertNotEquals("cover from the cache", NO_IMAGE, pixel((ImageView) cells(screen).get(1).getChildAt(2)));

        ImageView first = (ImageView) cells(screen).get(0).getChildAt(2);
        first.performClick();
        // Captures the selected colour after one tap; the second tap must toggle it back.
        int selected = border(screen, 0);
        first.performClick();
        assertNotEquals(selected, border(screen, 0));
        text(root(screen), "Select All").performClick();
        assertEquals(selected, border(screen, 0));
        assertEquals(selected, border(screen, 1));
        text(root(screen), "Unselect All").performClick();
        assertNotEquals(selected, border(screen, 1));
        first.performClick();
        text(root(screen), "Remove").performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The count comes back as a string extra. Only Enduro Enero was selected when Remove was
        // tapped, so the value is "1".
        assertEquals("1", shadowOf(screen).getResultIntent().getStringExtra("result"));
        assertFalse(enero.exists());
        assertTrue(spring.exists());
        assertFalse(prefs().getBoolean("enduro-enero.zip", true));
        // The version kept under the zip's key drops to -1, which differs from the installed
        // version 2.
        assertEquals(-1, prefs().getInt("enduro-enero.zip_Version", 0));

        // Delivers the screen's result to the menu as onActivityResult would receive it, so the
        // grid can refresh.
        shadowOf(menu).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        settle();
        // Child 0 is the FREE label: alpha 1 shows it for an issue that is not downloaded, and
        // alpha 0 hides it for an installed one.
        assertEquals("not downloaded: FREE shows", 1f, cell(menu, "ENDURO ENERO").getChildAt(0).getAlpha(), 0);
        assertEquals(0f, cell(menu, "ENDURO SPRING").getChildAt(0).getAlpha(), 0);
    }

    @Test
    public void cancelDeletesNothing() throws Exception {
        File enero = downloaded("enduro-enero", 2);
        Intent intent = new Intent(context(), DeleteMagsActivity.class)
                .putStringArrayListExtra("magZips", new java.util.ArrayList<String>(Arrays.asList("Enduro Enero", "enduro-enero.zip")));
        DeleteMagsActivity screen = Robolectric.buildActivity(DeleteMagsActivity.class, intent).setup().get();
        cells(screen).get(0).getChildAt(2).performClick();
        text(root(screen), "Cancel").performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(enero.exists());
    }

    @Test
    public void withoutItsExtraTheScreenSaysThereIsNothingToDelete() {
        Robolectric.buildActivity(DeleteMagsActivity.class).setup();
        assertEquals("No hay magazines a eliminar", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAllIssuesRemovesEveryInstalledIssue() throws Exception {
        File enero = downloaded("enduro-enero", 2);
        File spring = downloaded("enduro-spring", 1);
        MenuActivity menu = launch();
        pick(menu, "Preferences", "Delete all issues");
        assertEquals("Deleting all issues", ShadowToast.getTextOfLatestToast());
        assertFalse(enero.exists() || spring.exists());
        assertFalse(prefs().getBoolean("enduro-spring.zip", true));
        assertEquals(-1, prefs().getInt("enduro-spring.zip_Version", 0));
        for (String title : titles(menu))
            assertEquals(title, 1f, cell(menu, title).getChildAt(0).getAlpha(), 0);
    }
}
