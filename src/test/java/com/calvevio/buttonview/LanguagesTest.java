/*
 * Runs the menu on a tablet-sized screen and picks Español from the Languages control. Only the
 * three Spanish titles should remain. It then switches back to All languages and checks that all
 * four titles return and the control reads Languages again.
 */
package com.calvevio.buttonview;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** Job 10: languages on a tablet. */
@Config(qualifiers = "w1280dp-h800dp")
public class LanguagesTest extends KioskTest {

    @Test
    public void pickingALanguageShowsAllItsIssuesAndOnlyThem() {
        MenuActivity menu = launch();
        assertEquals(Arrays.asList("Español", "English", "All languages"), pick(menu, "Languages", "Español"));
        assertEquals(Arrays.asList("ENDURO ENERO", "ENDURO FEBRERO", "RALLY ABRIL"), titles(menu));
        TextView button = text(root(menu), "Español");
        assertNotNull(button);
        pick(menu, "Español", "All languages");
        assertEquals(4, titles(menu).size());
        assertNotNull(text(root(menu), "Languages"));
    }
}
