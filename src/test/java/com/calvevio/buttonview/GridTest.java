/*
 * Exercises the menu's grid. A downward drag from the top of the main scroll view refetches the
 * catalog only when it is long enough, and the table is rebuilt as a new TableLayout. Rotation
 * must re-lay the grid in the same activity, with two columns in portrait and three in landscape.
 * This must also work when the turn comes before the catalog has arrived.
 */
package com.calvevio.buttonview;

import static org.junit.Assert.*;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.buttonpublish.EnduroPro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 9 (pull to refresh) and job 13 (rotate). */
public class GridTest extends KioskTest {

    /**
     * Sends a down event, one midway move and an up event at x 100 over 100 ms, as a finger
     * pulling along y from the first value to the second.
     */
    private static void drag(ScrollView scroll, float from, float to) {
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (from + to) / 2, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, to, 0));
    }

    @Test
    public void pullingDownFromTheTopFetchesTheCatalogAgain() {
        MenuActivity menu = launch();
        TableLayout before = menu.findViewById(R.id.TableLayout);
        // A pull of 150 pixels, from 100 to 250, does not trigger a refresh; the 220-pixel pull
        // below, from 100 to 320, does.
        drag(menu.findViewById(R.id.mainScrollView), 100, 250);
        settle();
        assertEquals("a short pull does nothing", 1, posts("/api/issues/"));
        drag(menu.findViewById(R.id.mainScrollView), 100, 320);
        // The rebuilt table is a new view object, so a change of identity from the old one shows
        // the refresh happened.
        waitFor(() -> posts("/api/issues/") == 2 && menu.findViewById(R.id.TableLayout) != before);
        assertEquals(4, cells(menu).size());
    }

    /**
     * Columns are the child count of the first TableRow, or 0 if the table has none.
     */
    private static int columns(MenuActivity menu) {
        TableLayout table = menu.findViewById(R.id.TableLayout);
        for (int i = 0; i < table.getChildCount(); i++)
            if (table.getChildAt(i) instanceof TableRow)
                return ((TableRow) table.getChildAt(i)).getChildCount();
        return 0;
    }

    @Test
    public void rotatingRelaysTheGridInTheSameActivity() {
        MenuActivity menu = launch();
        assertEquals(2, columns(menu));
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(menu.getResources().getConfiguration()));
        // assertSame shows the configuration change was handled without recreating the activity.
        assertSame(menu, controller.get());
        assertEquals(3, columns(menu));
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(new Configuration(menu.getResources().getConfiguration()));
        assertEquals(2, columns(menu));
    }

    @Test
    public void rotatingBeforeTheCatalogArrivesStillShowsIt() {
        // Only created: the catalog's answer is still queued on the main looper when it turns.
        ActivityController<MenuActivity> early = Robolectric.buildActivity(MenuActivity.class).create();
        RuntimeEnvironment.setQualifiers("+land");
        early.configurationChange(new Configuration(early.get().getResources().getConfiguration()));
        waitFor(() -> early.get().findViewById(R.id.TableLayout) != null && cells(early.get()).size() == 4);
        assertEquals(3, columns(early.get()));
    }
}
