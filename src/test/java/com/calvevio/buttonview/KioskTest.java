package com.calvevio.buttonview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.buttonpublish.EnduroPro.R;
import com.calvevio.buttonview.Utils.Utilidades;
import stubs.PublisherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** Runs the app in Robolectric against the stand-in publisher server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class KioskTest {

    protected PublisherServer server;
    protected ActivityController<MenuActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = new PublisherServer(new File("stubs"), 0);
        String base = "http://localhost:" + server.port();
        Utilidades.apiURL = base + "/api/";
        Utilidades.connectTokenUrl = base + "/stats/connect/";
        Utilidades.appInstall = base + "/stats/appinstall/";
        Utilidades.isViewer = false;
        Utilidades.isSingle = false;
        network(true, false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Wi-Fi and mobile data each connected or not at all. */
    protected static void network(boolean wifi, boolean mobile) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, wifi, wifi));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                mobile ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
    }

    /** Launches the menu as the launcher does and waits for its grid. */
    protected MenuActivity launch() {
        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity menu = controller.get();
        waitFor(() -> menu.findViewById(R.id.TableLayout) != null);
        settle();
        return menu;
    }

    /** Runs the main looper, advancing its clock, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets background work and posted messages run for a while. */
    protected static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The visible issue cells of the grid: FREE/price, title, cover layout, progress. */
    protected static List<LinearLayout> cells(Activity activity) {
        List<LinearLayout> cells = new ArrayList<LinearLayout>();
        TableLayout table = activity.findViewById(R.id.TableLayout);
        for (int r = 0; r < table.getChildCount(); r++) {
            if (!(table.getChildAt(r) instanceof TableRow))
                continue;
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                LinearLayout cell = (LinearLayout) row.getChildAt(c);
                if (cell.getChildAt(1).getAlpha() != 0)
                    cells.add(cell);
            }
        }
        return cells;
    }

    protected static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<String>();
        for (LinearLayout cell : cells(activity))
            titles.add(((TextView) cell.getChildAt(1)).getText().toString());
        return titles;
    }

    protected static LinearLayout cell(Activity activity, String title) {
        for (LinearLayout cell : cells(activity))
            if (((TextView) cell.getChildAt(1)).getText().toString().equals(title))
                return cell;
        throw new AssertionError("no cell " + title + " in " + titles(activity));
    }

    /** Taps the cover of the cell titled so. */
    protected static void tapCover(Activity activity, String title) {
        ((ViewGroup) cell(activity, title).getChildAt(2)).getChildAt(0).performClick();
    }

    /** The first view under root (root included) that matches, or null. */
    protected static View find(View root, Predicate<View> match) {
        if (match.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The TextView showing the text, anywhere under the view. */
    protected static TextView text(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    protected static SharedPreferences prefs() {
        return context().getSharedPreferences(MenuActivity.PREFS_NAME, 0);
    }

    /** How many posts the server received whose "path?body" starts so. */
    protected long posts(String start) {
        return server.posts.stream().filter(p -> p.startsWith(start)).count();
    }

    /** Taps the button, then the context menu's item titled so; returns the menu's items. */
    protected static List<String> pick(MenuActivity menu, String button, String item) {
        text(root(menu), button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(adapter.getItem(i).toString());
        shadowOf(dialog).clickOnItem(items.indexOf(item));
        settle();
        return items;
    }

    /** An issue of stubs/issues installed in the folder as the app leaves it (no issue.properties). */
    protected static File install(String name, File folder) throws IOException {
        File target = new File(folder, name);
        Path from = new File("stubs/issues/" + name).toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = target.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(to);
                else if (!p.endsWith("issue.properties"))
                    Files.copy(p, to);
            }
        }
        return target;
    }

    /** The server's zip of the issue, saved as the file. */
    protected void saveZip(String issue, File file) throws IOException {
        try (InputStream in = new URL("http://localhost:" + server.port() + "/zips/" + issue + ".zip").openStream()) {
            Files.copy(in, file.toPath());
        }
    }

    /** An issue downloaded earlier at that version: its folder in the cache and its preferences. */
    protected static File downloaded(String name, int version) throws IOException {
        prefs().edit()
                .putBoolean(name + ".zip", true).putInt(name + ".zip_Version", version).commit();
        return install(name, context().getExternalCacheDir());
    }

    /** The placeholder colour of noimagefull, shown where no cover or preview was loaded. */
    protected static final int NO_IMAGE = Color.rgb(0xBD, 0xBD, 0xBD);

    protected static int pixel(ImageView image) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5);
    }

    /** How opaque the image shows, 0 to 255: its image alpha times its own and its parents' view alpha. */
    protected static int shownAlpha(ImageView image) {
        float alpha = image.getImageAlpha();
        for (View v = image; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            alpha *= v.getAlpha();
        return Math.round(alpha);
    }

    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
