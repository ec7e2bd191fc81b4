/*
 * Checks the install statistics that a first launch sends, the retry when the server refuses them,
 * and that launches with a stored launch count send nothing.
 */
package com.calvevio.buttonview;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the app-install stats on the first launch. */
public class StatsTest extends KioskTest {

    @Test
    public void firstLaunchPostsTheStatsWithItsSession() {
        launch();
        waitFor(() -> server.stats.size() == 1);
        String xml = server.stats.get(0);
        assertTrue(xml, xml.contains("<platform>Android</platform>")
                && xml.contains("<bundleid>com.buttonpublish.EnduroPro</bundleid>")
                && xml.contains("<version>1.0</version>"));
        assertEquals(1, posts("/stats/connect/"));
        // The launch count goes from unset to 1 on the first launch.
        assertEquals(1, prefs().getInt("numLaunch", -1));
    }

    @Test
    public void refusedStatsAreRetriedOnceThenNumLaunchIsReset() {
        // With a token the app does not send, connect answers status 0 and appinstall answers
        // ERROR.
        server.token = "ANOTHER_APP";
        launch();
        // Two connect and appinstall rounds are expected: the first try and one retry. After them
        // numLaunch is set back to 0, and no stats are accepted.
        waitFor(() -> posts("/stats/appinstall/") == 2 && prefs().getInt("numLaunch", -1) == 0);
        assertEquals(2, posts("/stats/connect/"));
        assertTrue(server.stats.isEmpty());
    }

    @Test
    public void laterLaunchesSendNoStats() {
        // A stored count of 3 marks a later launch. No connect is sent, and the count rises to 4.
        prefs().edit().putInt("numLaunch", 3).commit();
        launch();
        assertEquals(0, posts("/stats/connect/"));
        assertEquals(4, prefs().getInt("numLaunch", -1));
    }
}
