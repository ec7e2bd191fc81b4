/*
 * Builds an issue folder with three numbered page folders and a stray top-level cover file, then
 * opens it in the reader. It checks the reader's title, that the pages are laid out in numeric
 * order inside a ScrollView, and that the cover file is not shown.
 */
package com.calvevio.buttonview;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ScrollView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Job 7: the reader shows an issue folder's pages in order. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsPagesInOrderTitledWithTheIssue() throws Exception {
        File issue = tmp.newFolder("enduro-enero");
        // Reads a real PNG relative to the working directory, so the test must run from the
        // project root.
        byte[] png = Files.readAllBytes(new File("stubs/issues/enduro-enero/001/page.png").toPath());
        // The folders are created out of order, so the result shows that pages are sorted rather
        // than listed in creation order.
        for (String page : new String[]{"002", "001", "003"}) {
            new File(issue, page).mkdir();
            Files.write(new File(issue, page + "/page.png").toPath(), png);
        }
        // A top-level file that must not count as a page, which is why exactly three children are
        // expected.
        new File(issue, "cover_thumb.png").createNewFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainScrollActivity.class)
                .putExtra("url", issue.getPath()).putExtra("magName", "Enduro Enero");
        MainScrollActivity reader = Robolectric.buildActivity(MainScrollActivity.class, intent).setup().get();
        assertEquals("Enduro Enero", reader.getTitle().toString());
        ViewGroup content = reader.findViewById(android.R.id.content);
        // The content's first child is the ScrollView, and its only child holds one view per page.
        ViewGroup pages = (ViewGroup) ((ScrollView) content.getChildAt(0)).getChildAt(0);
        assertEquals(3, pages.getChildCount());
        for (int i = 0; i < 3; i++)
            assertEquals(new File(issue, "00" + (i + 1) + "/page.png").getPath(), pages.getChildAt(i).getTag());
    }
}
