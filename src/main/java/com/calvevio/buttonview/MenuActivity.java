/*
 * Lists magazine issues in a scrolling grid and lets the user download, unpack, open and delete
 * them. onCreate shows a splash and then either starts a Connection, whose connect() fetches and
 * parses the server catalogue on a pool thread and adds issues found in local folders, or unpacks
 * a bundled issue and opens it directly. Each finished load copies magazines into magazinesCopy
 * and calls refreshMagazines, which rebuilds the whole layout from that copy and wires every cover
 * to open, unpack or preview-and-download its issue. DownloadFile then UnzipMag fetch and unpack
 * archives, recording state in shared preferences keyed by archive name.
 */
package com.calvevio.buttonview;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.buttonpublish.EnduroPro.R;
import com.calvevio.buttonview.Parser.CheckAppInstallConnection;
import com.calvevio.buttonview.Parser.MagazineXMLParser;
import com.calvevio.buttonview.Parser.RequestSessionIDParser;
import com.calvevio.buttonview.Utils.ThreadPoolSingleton;
import com.calvevio.buttonview.Utils.Utilidades;
import com.calvevio.buttonview.Utils.WebViewNavigator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Most work runs on the UI thread, but connect(), downloadImage2Cache and the stats methods run on
 * pool or plain threads. They still write magazines, languages, previewImagesList and the cover
 * lists, so any change to those fields has to allow for updates arriving from another thread while
 * a layout is being built.
 */
@SuppressLint("NewApi") public class MenuActivity extends Activity {

    /**
     * Runs the delayed scroll restore that refreshMagazines posts once the rebuilt views are
     * attached.
     */
    private Handler mHandler = new Handler();

    /**
     * Names the one preferences file used throughout. It holds the launch counter, the stored
     * version code, the DeleteScreen flag, the login state and credentials, one boolean per
     * archive name meaning downloaded, and integer keys ending in _Version that hold the installed
     * version of each issue.
     */
    public static final String PREFS_NAME = "MyPrefsFile";

    /**
     * Kept in step with the device by onConfigurationChanged. addMenu reads it to choose two or
     * three columns, and addMag2Menu reads it to choose cover sizes and whether to prefer the
     * vertical cover.
     */
    private int actualOrientation;

    /**
     * Screen size in pixels, re-read by refreshMagazines on every rebuild so that positions
     * computed from it follow rotation.
     */
    private Point _screenSize;

    private RelativeLayout main;

    private AbsoluteLayout loadLayout;

    private ImageView loadImage, loading;

    /**
     * List the grid is drawn from. It is null until the first load, and connect() appends to it
     * instead of replacing it when it already exists. filterMagazines overwrites it from
     * magazinesCopy before each rebuild, so entries removed by the language filter are not lost.
     */
    public List<MagazineXML> magazines = null;

    /**
     * Unfiltered snapshot taken after every load and after deletions. filterMagazines restores
     * from it, so anything added to magazines without also updating this copy disappears on the
     * next rebuild.
     */
    public List<MagazineXML> magazinesCopy = null;

    /**
     * Credentials posted by connect() in viewer mode. setInitUser resets them to the guest
     * account, while login and the autologin branch of connect replace them.
     */
    private String _user, _pass;

    /**
     * Holds the most recent DownloadFile task so the Cancel button of its dialog can call cancel
     * on it.
     */
    DownloadFile downloadFile;

    int descargado = 0;

    /**
     * Cover click listeners do nothing while this is true. The cancel button and onPostExecute of
     * DownloadFile set it back to false.
     */
    Boolean downloading = false;

    /**
     * _entry lets the autologin in connect run only once per activity. _hasWIFI is written by
     * isConnected as a side effect and read by checkConnectionAndDownload. _checkLocalMags makes
     * the next connect scan local folders and is then cleared.
     */
    private boolean _entry = true, _hasWIFI = false, _checkLocalMags = true;

    private int _downloadingMagNum;

    private AbsoluteLayout loadingBackground;

    /**
     * isTablet is recomputed on each rebuild and switches phone text sizes, margins and the
     * preview strip. repeatConnect allows exactly one retry of the stats report before it gives
     * up.
     */
    private Boolean isTablet, repeatConnect = false;

    /**
     * Cover views indexed by magazine position. addMag2Menu inserts each real cell's cover at its
     * index, and downloadImage2Cache writes decoded covers into the same index, skipping indexes
     * not added yet.
     */
    private List<ImageView> coversList;

    /**
     * Spinners laid over each cover, indexed like coversList. The background cover download hides
     * the one at its index once the image is set.
     */
    private List<ProgressBar> coverLoadersList;

    /**
     * Three preview ImageViews per magazine, appended by connect() in list order.
     * savePreviewImages fills them from a worker thread, and generatePreviewScroll moves them into
     * each preview strip it builds.
     */
    private List<List<ImageView>> previewImagesList;

    /**
     * Scroll offset saved when a preview opens and restored by the delayed runnable in
     * refreshMagazines, so closing the preview returns to the same place in the grid.
     */
    public int actualScrollY = 0;

    /**
     * Distinct language values of the loaded issues, rebuilt by connect() through checkLanguage
     * and offered as the items of the language context menu.
     */
    private List<String> languages;

    /**
     * An empty languageSelected means no filter. optionContextMenu is set by the top bar buttons
     * just before the menu opens and decides which items onCreateContextMenu builds.
     */
    private String languageSelected = "", optionContextMenu;

    private TextView languageTextView;

    private ScrollView mainScroll;

    private ProgressBar progressBar = null;

    TableLayout table = null;

    /**
     * Pull-to-refresh state: the scroll offset of the ScrollView when the finger went down.
     */
    private double refreshMagazineStartY = 0;

    /**
     * Number of move events since the last release. A release with no moves is treated as a tap
     * and ignored by the refresh logic.
     */
    private int refreshMagazineMoveIndex = 0;

    /**
     * Finger Y at press and at release; the release minus press distance decides whether a refresh
     * is triggered.
     */
    private float refreshMagazineInitial = -1;

    private float refreshMagazineFinal = -1;

    /**
     * Drag distance at release, clamped to 0..200 px. The padding animations shrink the table's
     * top padding down from this value.
     */
    private float refreshMagazinePixel = 0;

    /**
     * True from the moment a refresh is triggered until its padding animation reaches its end. The
     * touch listener ignores every gesture meanwhile, so a second pull cannot start another load.
     */
    private boolean refreshMagazineScrollable = false;

    final Handler handler = new Handler();

    /**
     * Cuando se carga la activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // These lists must exist before any Connection finishes, because both the background cover
        // download and addMag2Menu index into them.
        coversList = new ArrayList<ImageView>();

        coverLoadersList = new ArrayList<ProgressBar>();

        previewImagesList = new ArrayList<List<ImageView>>();

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        // Counts launches. Only the very first launch outside viewer mode reports the install, and
        // setStats2Server writes 0 back after a failed retry so that a later launch reports again.
        int numLaunch = settings.getInt("numLaunch", 0);
        //Ha entrado por primera vez
        if (numLaunch == 0 && !Utilidades.isViewer) {
            //enviar stat
            sendStatsAppInstall();
        }

        numLaunch++;

        // commit writes synchronously, so the increased count is stored before any network work
        // starts.
        editor.putInt("numLaunch", numLaunch).commit();

        // In viewer mode the external folder is created up front, because getLocalMagazines later
        // lists it for loose issues.
        if (Utilidades.isViewer) {
            String buttonViewPath = Environment.getExternalStorageDirectory()
                    + "/EnduroMagazine";
            File buttonViewFile = new File(buttonViewPath);

            if (!buttonViewFile.exists())
                buttonViewFile.mkdir();
        }

        // Orientation and size are read before anything is laid out, since both the splash
        // placement and the first grid depend on them.
        actualOrientation = getResources().getConfiguration().orientation;

        _screenSize = getSizeScreen();

        isTablet = isTablet();

        // Starting as guest lets the first connect return the default catalogue without any login.
        setInitUser();

        try {
            loadLayout = new AbsoluteLayout(this);
            loadLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    _screenSize.x, _screenSize.y, 0, 0));
            if (Utilidades.isViewer)
                loadLayout.setBackgroundResource(R.drawable.splashgradient);
            else
                loadLayout.setBackgroundColor(Color.WHITE);

            loadImage = new ImageView(this);

            // The landscape splash is scaled down to fit the screen width but never enlarged, and
            // the scaled size is used only to compute its position. A 2048 px wide image on a 1280
            // px screen gives scale 0.625, width 1280 and x 0; a 1024 px image gives scale 1.25,
            // capped to 1, so x = 640 - 512 = 128.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                loadImage.setImageResource(R.drawable.splashlandscape);
                float imageWidth = loadImage.getDrawable()
                        .getIntrinsicWidth();
                float imageHeight = loadImage.getDrawable()
                        .getIntrinsicHeight();
                float scale = _screenSize.x / imageWidth;
                if (scale >= 1.0f)
                    scale = 1.0f;
                imageWidth *= scale;
                imageHeight *= scale;
                loadImage.setX(_screenSize.x / 2.0f - imageWidth / 2);
                float imageY;
                // Outside viewer mode the image is centred vertically; in viewer mode it is pinned
                // to the top.
                if (!Utilidades.isViewer)
                    imageY = _screenSize.y / 2.0f - imageHeight / 2;
                else
                    imageY = 0;
                loadImage.setY(imageY);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                loadImage.setImageResource(R.drawable.splashportrait);
                float imageHeight = loadImage.getDrawable()
                        .getIntrinsicHeight();
                float imageWidth = loadImage.getDrawable()
                        .getIntrinsicWidth();
                loadImage.setY(_screenSize.y / 2.0f - imageHeight / 2);
                float imageX;
                if (!Utilidades.isViewer)
                    imageX = _screenSize.x / 2.0f - imageWidth / 2;
                else
                    imageX = 0;
                loadImage.setX(imageX);
            }

            loadLayout.addView(loadImage);

            // Single-issue mode has no grid to wait for, so a spinner is laid over the splash
            // while the bundled issue is unpacked.
            if (Utilidades.isSingle) {

                ProgressBar loaderSplash = new ProgressBar(
                        this.getApplicationContext());
                loaderSplash.setX(_screenSize.x / 2
                        - loaderSplash.getMeasuredWidth() / 2);
                loaderSplash.setY(_screenSize.y / 2
                        - loaderSplash.getMeasuredHeight() / 2);
                loadLayout.addView(loaderSplash);
            }

            // The splash replaces the layout set above; refreshMagazines puts activity_menu back
            // once a catalogue arrives.
            setContentView(loadLayout);

            // Multi-issue mode starts the catalogue load first, and the connectivity check only
            // shows a warning. The load still runs and, when the request fails, the grid is built
            // from local issues alone.
            if (!Utilidades.isSingle) {
                Connection connection = new Connection();
                connection.executeOnExecutor(
                        ThreadPoolSingleton.getInstance().pool,
                        (Object[]) null);
                if (!isConnected(this)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this,
                            R.style.dialog_light);

                    alert.setTitle("Bütton Alert");
                    alert.setMessage("No internet connection detected");
                    alert.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {
                                }
                            });

                    alert.show();
                }
            } else {
                // The app's version code decides whether the bundled issue must be unpacked again.
                // The stored value defaults to -1, so the first launch always unpacks.
                int versionCode = getPackageManager().getPackageInfo(
                        getPackageName(), 0).versionCode;
                int versionCodeSaved = settings.getInt("versionCode", -1);
                Timer timing = new Timer();
                // Runs after 500 ms on the Timer's own thread, letting the splash appear first.
                // The unpacking below therefore does not block the UI thread.
                timing.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        String magUrl = getCacheDir()
                                .getAbsolutePath();
                        dirChecker(magUrl);
                        // One synthetic issue describes the bundled content, so openMag can read
                        // title, id and summary page from index 0 the same way it does for
                        // downloaded issues.
                        MagazineXML singleIssue = new MagazineXML();
                        singleIssue.setMagazineID("1");
                        singleIssue.setVersion("1");
                        singleIssue.setLanguage("Español");
                        singleIssue.setSummaryPage(2);
                        singleIssue.setTitle("EnduroMagazine");
                        singleIssue.setUrl(magUrl + "/singleissue");
                        File pub = new File(magUrl + "/singleissue");
                        // Unpacks when the folder is missing or the app was updated. On an update
                        // the old folder is deleted first, so no files from the previous build
                        // remain.
                        if (!pub.exists()
                                || versionCode > versionCodeSaved) {

                            // Delete singleissue folder
                            if (pub.exists()
                                    && versionCode > versionCodeSaved) {
                                DeleteRecursive(pub);
                            }

                            AssetManager assets = getAssets();
                            try {
                                InputStream is = null;
                                // The bundled archive is read from the assets first. If that
                                // fails, the expansion file main.<versionCode>.<package>.obb under
                                // Android/obb is moved to an external folder and unpacked into a
                                // singleissue subfolder instead.
                                try {
                                    is = assets.open("singleissue.zip");
                                    loadzip(magUrl, is);
                                } catch (Exception e) {
                                    File singleissue = new File(Environment
                                            .getExternalStorageDirectory()
                                            .toString() + "/singleissue");
                                    if(!singleissue.exists())
                                        singleissue.mkdir();
                                    File sourceFile = new File(
                                            Environment
                                                    .getExternalStorageDirectory()
                                                    .toString()
                                                    + "/Android/obb/"
                                                    + getApplicationContext()
                                                    .getPackageName()
                                                    + "/main."
                                                    + versionCode
                                                    + "."
                                                    + getApplicationContext()
                                                    .getPackageName()
                                                    + ".obb");

                                    File destinationFile = new File(
                                            singleissue.toString()
                                                    + "/singleissue.obb");
                                    // The move result is only logged. If the move failed, opening
                                    // the stream below throws FileNotFoundException, which the
                                    // outer catch prints.
                                    boolean success = sourceFile
                                            .renameTo(destinationFile);

                                    Log.e("",
                                            "moving:\n " + sourceFile
                                                    + "\n to \n"
                                                    + destinationFile + "\n "
                                                    + success);
                                    is = new FileInputStream(
                                            destinationFile);
                                    loadzip(magUrl + "/singleissue",
                                            is);

                                    // The moved expansion file is removed after unpacking, so its
                                    // content is not kept twice.
                                    destinationFile.delete();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Storing the version code lets later launches of the same build skip
                            // the unpacking entirely.
                            editor.putInt("versionCode", versionCode)
                                    .commit();
                        }
                        // In single-issue mode the catalogue is only this one issue; openMag reads
                        // it back by index 0.
                        magazines = new ArrayList<MagazineXML>();
                        magazines.add(singleIssue);

                        // getSingleIssuePath picks the folder that holds the pages, which depends
                        // on how the archive was laid out.
                        String singleIssueUrl = getSingleIssuePath(magUrl
                                + "/singleissue");

                        openMag(singleIssueUrl, 0);

                    }
                }, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back presses are ignored, so the back key does not leave the grid.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Looks at the subfolders of url, skipping any whose name contains MACOS. If one of them
     * contains 001, the pages sit directly under url and url is returned; otherwise the result is
     * url plus the name of the last such subfolder found. A folder holding Issue and __MACOSX
     * yields url/Issue. listFiles gives no fixed order, so with several candidates the choice is
     * not fixed, and with none the result ends in /null.
     */
    private String getSingleIssuePath(String url) {
        File folder = new File(url);

        // checks in directory
        String magName = null;

        Boolean isExpansionAPK = true;
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()
                    && !fileEntry.getName().contains("MACOS")) {
                if (fileEntry.getName().contains("001")) {
                    isExpansionAPK = false;
                } else {
                    magName = fileEntry.getName();
                }
            }
        }
        return (isExpansionAPK) ? url + "/" + magName : url;

    }

    /**
     * Copies every entry of the archive under folder in 1 KB chunks, creating directories as it
     * goes. File entries whose canonical path falls outside folder are skipped by isInsideFolder,
     * so an entry named ../x is not written. The ZipInputStream closes inputStream once the last
     * entry has been read.
     */
    private void loadzip(String folder, InputStream inputStream) throws IOException {
        ZipInputStream zipIs = new ZipInputStream(inputStream);

        while (true) {
            ZipEntry ze = zipIs.getNextEntry();
            if (ze == null)
                break;

            if (ze.isDirectory())
                dirChecker(folder + "/" + ze.getName());
            else {
                File outFile = new File(folder + "/" + ze.getName());
                if (!isInsideFolder(new File(folder), outFile))
                    continue;
                // Parent folders are made for each file, because an archive can list files without
                // separate directory entries.
                File parentDir = new File(outFile.getParent());
                parentDir.mkdirs();

                String outPath = folder + "/" + ze.getName();
                FileOutputStream fout = new FileOutputStream(outPath);

                byte[] buffer = new byte[1024];
                int length = 0;

                // read returns -1 at the end of the current entry, which ends the copy loop.
                while ((length = zipIs.read(buffer)) > 0) {
                    fout.write(buffer, 0, length);
                }
                zipIs.closeEntry();
                fout.close();
            }

        }
        zipIs.close();
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The base
     * gets a trailing separator before the prefix test. With base /data/a, the target /data/a/x
     * passes while /data/ab/x fails, even though it shares the prefix /data/a.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath)
                || targetPath.startsWith(basePath.endsWith(File.separator)
                ? basePath : basePath + File.separator);
    }

    /**
     * Makes the whole directory chain when dir is not yet a directory; an existing directory is
     * left as it is.
     */
    private void dirChecker(String dir) {
        File dirFile = new File(dir);
        if (!dirFile.isDirectory())
            dirFile.mkdirs();
        else
            dirFile.mkdir();
    }

    /**
     * Cuando se cambia la orientación del dispositivo mientras se ejecuta la
     * app
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Here a rotation does not recreate the activity; the whole grid is rebuilt for the new
        // orientation instead. That is why actualOrientation is set before refreshMagazines reads
        // it. Any other orientation value leaves the layout untouched.
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            actualOrientation = Configuration.ORIENTATION_LANDSCAPE;
            refreshMagazines(null);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            actualOrientation = Configuration.ORIENTATION_PORTRAIT;
            refreshMagazines(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_menu, menu);
        return true;
    }

    /**
     * Al ejecutarse la app desde "espera"
     */
    @Override
    public void onResume() {
        super.onResume();

        // Hides the loading overlay that openMag showed, when the user returns from the reader.
        // Before the first rebuild the overlay does not exist yet.
        if (loading != null) {
            loading.setAlpha(0f);
            loadingBackground.setAlpha(0);
        }
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        Boolean comeFromDeleteScreen = settings.getBoolean("DeleteScreen",
                false);

        // When the DeleteScreen preference is true, the grid is rebuilt once and the flag cleared,
        // so the next resume does not rebuild again.
        if (comeFromDeleteScreen) {
            refreshMagazines(null);

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("DeleteScreen", false);
            editor.commit();

        }

    }

    /**
     * Inicializa el usuario a invitado
     */
    private void setInitUser() {
        // Inicia con un usuario invitado para mostrar unas revistas por defecto
        // y poder consultar el resto.
        _user = "init@publisher.example";
        _pass = "YOUR_INIT_PASSWORD";
    }

    /**
     * ---------------------------------------------------------------
     * RECOGER DATOS DESDE EL SERVIDOR
     * ---------------------------------------------------------------
     */

    /**
     * Comprueba si tenemos conexión con internet
     */
    private boolean isConnected(Context context) {
        // Checks Wi-Fi first, and mobile data only when Wi-Fi is unavailable, then returns the
        // chosen network's connected state. As a side effect _hasWIFI records whether Wi-Fi was
        // available; checkConnectionAndDownload reads it right after this call. When Wi-Fi is
        // available but not connected, the method returns false without looking at mobile data.
        boolean connected = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (!networkInfo.isAvailable()) {
                networkInfo = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (networkInfo.isAvailable()) {
                    _hasWIFI = false;
                }
            } else {
                _hasWIFI = true;
            }
        }

        connected = networkInfo != null ? networkInfo.isConnected() : false;

        return connected;
    }

    /**
     * Rebuilds the entire screen: layout, top bar, pull-to-refresh handling, table, loading
     * overlay and one cell per issue. It runs after every load, rotation, filter change, deletion
     * and download, and must run on the UI thread. Order matters here: main must exist before
     * getTopBar and initLoadingScreen add to it, and filterMagazines must restore magazines from
     * magazinesCopy before addMenu reads it.
     */
    public void refreshMagazines(final Object results) {
        // Setting the layout again replaces every view built earlier, including cover views still
        // held in coversList.
        setContentView(R.layout.activity_menu);
        // Size and tablet check are re-read because a rotation swaps width and height.
        _screenSize = getSizeScreen();
        isTablet = isTablet();
        main = findViewById(R.id.mainLayout);
        main.setBackgroundResource(R.drawable.backgroundrepeat);
        main.addView(getTopBar());

        mainScroll = findViewById(R.id.mainScrollView);

        // Implements pull-to-refresh. When the list is at the top, dragging down pads the table,
        // and releasing after at least 200 px reloads the catalogue.
        mainScroll.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a refresh is running every gesture is ignored here. The gesture still
                // reaches the ScrollView, because the listener returns false.
                if (!refreshMagazineScrollable) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            refreshMagazineInitial = event.getY();
                            refreshMagazineStartY = v.getScrollY();
                            break;
                        case MotionEvent.ACTION_UP:
                            refreshMagazineFinal = event.getY();
                            // Clamps the drag to 0..200, so a 250 px drag stores 200 and an upward
                            // drag stores 0.
                            refreshMagazinePixel = (int) Math.min(200, Math
                                    .max(refreshMagazineFinal
                                            - refreshMagazineInitial, 0));
                            break;
                        case MotionEvent.ACTION_MOVE:
                            refreshMagazineMoveIndex++;
                            // Only a gesture that began with the list scrolled 60 px or less pads
                            // the table. The padding is the downward drag clamped to 0..200 plus a
                            // base of 60. A 150 px drag gives 210 px and shows the spinner, which
                            // appears once the drag passes 100 px.
                            if (refreshMagazineStartY <= 60) {
                                int newPaddingTop = (int) Math.min(200, Math
                                        .max(event.getY()
                                                - refreshMagazineInitial, 0));
                                table.setPadding(table.getPaddingLeft(),
                                        newPaddingTop + 60,
                                        table.getPaddingRight(),
                                        table.getPaddingBottom());

                                progressBar
                                        .setVisibility((newPaddingTop > 100) ? View.VISIBLE
                                                : View.INVISIBLE);
                            }
                            break;
                    }
                    // Acts on release only after at least one move event, so plain taps on covers
                    // never trigger a refresh or a bounce.
                    if (event.getAction() == MotionEvent.ACTION_UP
                            && refreshMagazineMoveIndex > 0) {
                        refreshMagazineMoveIndex = 0;
                        // Refreshes only when the gesture started and ended exactly at the top and
                        // the finger moved down by 200 px or more, for example pressed at y 100
                        // and released at y 320.
                        if (refreshMagazineStartY == 0
                                && v.getScrollY() == 0
                                && refreshMagazineFinal > refreshMagazineInitial
                                && refreshMagazineFinal
                                - refreshMagazineInitial >= 200) {
                            // Blocks further gestures. The runnable posted with a 1 s delay clears
                            // both lists, asks connect to rescan local folders and starts a new
                            // Connection, whose onPostExecute rebuilds the grid.
                            refreshMagazineScrollable = true;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    MenuActivity.this.magazines = null;
                                    MenuActivity.this.magazinesCopy = null;
                                    _checkLocalMags = true;
                                    Connection connection = new Connection();
                                    connection
                                            .executeOnExecutor(
                                                    ThreadPoolSingleton.getInstance().pool,
                                                    (Object[]) null);
                                    ValueAnimator animation = ValueAnimator
                                            .ofFloat(0f, 0.8f);
                                    animation.setDuration(500);
                                    animation
                                            .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                                @Override
                                                public void onAnimationUpdate(
                                                        ValueAnimator valueAnimator) {
                                                    // Progress is computed from play time over duration
                                                    // and capped at 1, so the animator's own 0..0.8
                                                    // values are not used. Padding shrinks from the
                                                    // stored drag toward 0 but never below 60: with 200
                                                    // px stored, halfway gives 100 px and the end gives
                                                    // 60.
                                                    float porcent = valueAnimator
                                                            .getCurrentPlayTime()
                                                            * 1f
                                                            / valueAnimator
                                                            .getDuration();

                                                    porcent = Math.min(
                                                            1f, porcent);
                                                    int newPaddingTop = (int) (refreshMagazinePixel * (1 - porcent));
                                                    table.setPadding(
                                                            table.getPaddingLeft(),
                                                            Math.max(
                                                                    newPaddingTop,
                                                                    60),
                                                            table.getPaddingRight(),
                                                            table.getPaddingBottom());

                                                    // Reaching the end of the animation reopens the
                                                    // listener for new gestures.
                                                    if (porcent >= 1)
                                                        refreshMagazineScrollable = false;
                                                }
                                            });
                                    animation.start();
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            }, 1000);
                        } else {
                            // A pull that did not qualify only animates the padding back over 500
                            // ms, from the stored drag plus 60 down to 60.
                            if (refreshMagazineStartY <= 60) {
                                ValueAnimator animation = ValueAnimator
                                        .ofFloat(0f, 0.8f);
                                animation.setDuration(500);
                                animation
                                        .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                            @Override
                                            public void onAnimationUpdate(
                                                    ValueAnimator valueAnimator) {
                                                float porcent = valueAnimator
                                                        .getCurrentPlayTime()
                                                        * 1f
                                                        / valueAnimator
                                                        .getDuration();

                                                porcent = Math.min(
                                                        1f, porcent);
                                                int newPaddingTop = (int) (refreshMagazinePixel * (1 - porcent)) + 60;
                                                table.setPadding(
                                                        table.getPaddingLeft(),
                                                        newPaddingTop,
                                                        table.getPaddingRight(),
                                                        table.getPaddingBottom());

                                            }
                                        });
                                animation.start();
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        }
                        // The scroll offset after release becomes the start offset for the next
                        // gesture's checks.
                        refreshMagazineStartY = v.getScrollY();
                    }
                }
                // Returning false leaves normal scrolling to the ScrollView.
                return false;
            }
        });

        table = findViewById(R.id.TableLayout);
        // Shrinking and stretching all columns makes every column share the width equally, which
        // the filler cells of addMenu rely on.
        table.setShrinkAllColumns(true);
        table.setStretchAllColumns(true);

        // The spinner is the table's first child, so it sits above the rows and appears as the top
        // padding grows.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);

        table.addView(progressBar);

        // On phones the table gets fixed side and bottom margins.
        if (!isTablet) {
            FrameLayout.LayoutParams tableParams = (FrameLayout.LayoutParams) table
                    .getLayoutParams();
            tableParams.setMargins(10, 0, 10, 20);
        }

        // The overlay is added after the top bar, so it draws above it when openMag makes it
        // visible.
        initLoadingScreen();

        Boolean banner = false;
        filterMagazines();
        addMenu(table, banner);

        // Posted so it runs after this method returns and the new views are attached. The table's
        // minimum height is then raised above the screen height, so the list can be pulled even
        // with few rows.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mainScroll.scrollTo(0, actualScrollY);
                int screenHeight = getWindowManager().getDefaultDisplay()
                        .getHeight();
                if (table.getMinimumHeight() < screenHeight)
                    table.setMinimumHeight(screenHeight + 100);
            }
        }, 1);
    }

    private void initLoadingScreen() {
        // Builds a full-screen overlay with a centred loading image and leaves it at alpha 0.
        // openMag makes it visible while the reader starts and onResume hides it again, so it is
        // only ever faded, never removed.
        loading = new ImageView(this);
        loading.setImageResource(R.drawable.loading);

        loadingBackground = new AbsoluteLayout(this);
        loadingBackground
                .setLayoutParams(new AbsoluteLayout.LayoutParams(_screenSize.x,
                        _screenSize.y, 0, 0));
        loadingBackground.setBackgroundResource(R.drawable.backgroundrepeat);

        loading.setX(_screenSize.x / 2
                - loading.getDrawable().getIntrinsicWidth() / 2);
        loading.setY(_screenSize.y / 2
                - loading.getDrawable().getIntrinsicHeight() / 2);
        loading.setAlpha(0f);
        loadingBackground.setAlpha(0);
        loadingBackground.addView(loading);

        main.addView(loadingBackground);

    }

    private void filterMagazines() {
        // Sin catalogo aun (giro antes de la primera carga) la lista queda como esta
        if (magazinesCopy != null) {
            magazines = new ArrayList<MagazineXML>(magazinesCopy);
        }

        try {
            if (languageSelected != "") {
                Iterator<MagazineXML> it = magazines.iterator();
                while (it.hasNext()) {
                    MagazineXML aMag = it.next();
                    if (!languageSelected.equals(aMag.getLanguage()))
                        it.remove();
                }
            }
        } catch (Exception e) {

        }
    }

    private void addMenu(TableLayout table, Boolean banner) {
        // Lays issues out in rows of three in landscape and two in portrait, padding the count up
        // to a full last row. For 5 issues in landscape, 5 % 3 is 2, so 6 cells are made; 7 issues
        // in portrait become 8. Cells past the real count are flagged inflateTable and built
        // transparent, so the last row keeps columns as wide as the rows above.
        if (magazines != null) {
            TableRow row = null;
            int magazinesSize = magazines.size();
            int originalMagsSize = magazines.size();
            int i = 0;
            Boolean inflateTable = false;
            int columns = 3;
            if (actualOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // Numero de columnas
                columns = 2;
                // Si las revistas no son pares le añade una nula para poder
                // imprimir bien las portadas portrait.
                if (magazinesSize % 2 != 0)
                    magazinesSize++;
            } else {
                if (magazinesSize % 3 == 1)
                    magazinesSize += 2;
                else if (magazinesSize % 3 == 2)
                    magazinesSize++;
            }

            for (; i < magazinesSize; i++) {
                // A new row starts at every multiple of the column count; that test already covers
                // i == 0.
                if (i == 0 || i % columns == 0) {
                    row = new TableRow(this);
                    row.setLayoutParams(new LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));
                    table.addView(row);
                }
                LinearLayout cell = new LinearLayout(this);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setPadding(Utilidades.convertDipToPixels(20, this), 0,
                        Utilidades.convertDipToPixels(20, this), 0);
                row.addView(cell);
                // Once i passes the last real index the flag stays true, because filler cells only
                // ever occur at the end.
                if (i > (originalMagsSize - 1))
                    inflateTable = true;

                addMag2Menu(i, cell, originalMagsSize, inflateTable);

            }
        } else {
            // A null list means no load has produced data yet, so the grid stays empty apart from
            // the top bar.
            CharSequence text = "No hay magazines a mostrar";
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(this, text, duration);
            toast.show();
        }
    }

    private void addBannerRow(TableLayout table, int orientation, final String url) {

        TableRow tr = new TableRow(this);
        tr.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        tr.setGravity(Gravity.CENTER);
        table.addView(tr);
        ImageView image = new ImageView(this);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            try {
                image.setImageResource(R.drawable.bannerlandscape);
                image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getWebViewer(url);
                    }
                });
            } catch (Exception e) {

            }
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                image.setImageResource(R.drawable.bannerportrait);
                image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getWebViewer(url);
                    }
                });
            } catch (Exception e) {

            }
        }

        tr.addView(image);
    }

    private void addMag2Menu(int i, final LinearLayout cell,
                             final int originalMagsSize, Boolean inflateTable) {

        // Builds one cell: a price label, the title, the cover with a spinner over it and a hidden
        // progress label. It first decides whether the issue counts as downloaded, then loads and
        // scales a cover from the cached files, and finally attaches the click behaviour that
        // matches the issue's state.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        boolean downloaded;
        Boolean isDebug = true;
        // A filler cell has no issue of its own and borrows the last one, so its views get
        // realistic sizes before they are made transparent.
        if (!inflateTable) {
            isDebug = magazines.get(i).getIsDebug();
        } else {
            // Celda de relleno: se usa la ultima revista
            i = magazines.size() - 1;
        }
        downloaded = false;

        try {
            // Local debug issues in viewer mode count as downloaded when a folder named after the
            // archive without both extensions exists in the external folder; zip abc.zip.zip
            // checks .../abc. Failing that, they count as downloaded when the path in getUrl
            // exists.
            if (isDebug != null && isDebug && Utilidades.isViewer) {
                String zipRemovedExtension = removeExtention(magazines
                        .get(i).getZip());
                zipRemovedExtension = Environment
                        .getExternalStorageDirectory()
                        + "/EnduroMagazine/"
                        + removeExtention(zipRemovedExtension);

                File f = new File(zipRemovedExtension);

                if (f.exists()) {
                    downloaded = f.exists();
                } else {
                    String folder = magazines.get(i).getUrl();

                    File file = new File(folder);

                    if (file.exists())
                        downloaded = true;
                    else
                        downloaded = false;
                }
            } else {
                // For all other issues the stored flag under the archive name decides. unzipMag
                // and doAfterUnzip write it true; cancel, a failed download or deletion write it
                // false.
                downloaded = settings.getBoolean(magazines.get(i).getZip(),
                        false);
            }

        } catch (Exception e) {
            // Si ocurre un error la variable ya es false
        }

        Typeface typeFaceBold = Typeface.createFromAsset(getAssets(),
                "fonts/ReplicaBold.otf");
        TextView price = new TextView(this);
        price.setTypeface(typeFaceBold);
        price.setText("FREE");
        price.setTextColor(Utilidades.textColor);

        Typeface typeFaceRegular = Typeface.createFromAsset(getAssets(),
                "fonts/ReplicaRegular.otf");
        TextView title = new TextView(this);
        title.setTypeface(typeFaceRegular);
        try {
            title.setText(magazines.get(i).getTitle().toUpperCase());
        } catch (Exception e) {
            title.setText("NO TITLE");
        }
        title.setPadding(0, Utilidades.convertDipToPixels(4, this), 0,
                Utilidades.convertDipToPixels(10, this));
        title.setTextColor(Utilidades.textColor);

        if (!isTablet) {
            price.setTextSize(11);
            title.setTextSize(11);
            title.setMaxLines(1);
        }

        RelativeLayout miniLayout = new RelativeLayout(this);

        ImageView min = new ImageView(this);
        // Only real cells are registered, at the issue's index, so the background cover download
        // can find them; filler cells would otherwise shift those indexes.
        if (!inflateTable)
            coversList.add(i, min);
        miniLayout.addView(min);

        final ProgressBar loaderMini = new ProgressBar(this);

        if (!inflateTable)
            coverLoadersList.add(i, loaderMini);
        miniLayout.addView(loaderMini);

        // Any failure in this block, including a cover that decodes to null, lands in the catch at
        // the end. That catch shows the landscape placeholder and leaves the spinner visible.
        try {
            // Three candidate covers are tried: a .png named after the title in the external
            // cache, the saved thumbnail path, and the saved vertical thumbnail as fallback when
            // that path is null. An empty string gives a File that never exists.
            String urlCover = removeExtention(magazines.get(i).getTitle()) + ".png";

            File folder = new File(getExternalCacheDir() + "/" + urlCover);
            String urlCoverD = magazines.get(i).getCover_thumb_saved();
            String verticalCover = magazines.get(i)
                    .getCover_thumb_vertical_saved();

            if (urlCoverD == null) {
                if (verticalCover != null)
                    urlCoverD = verticalCover;
                else
                    urlCoverD = "";
            }
            File f = new File(urlCoverD);
            // Version 9999 marks issues built by getLocalMagazines. They are decoded only if one
            // of their cover files exists; otherwise the placeholder below is used.
            if (!magazines.get(i).getVersion().equals("9999")
                    || f.exists() || folder.exists()) {

                Bitmap myBitmap = null;
                File verticalFolder = null;

                if (verticalCover != null)
                    verticalFolder = new File(magazines.get(i)
                            .getCover_thumb_vertical_saved());

                // ONLINE

                if (f.exists()) {
                    // Portrait prefers the vertical cover when one is stored and present;
                    // otherwise the regular thumbnail is decoded.
                    if (actualOrientation == Configuration.ORIENTATION_PORTRAIT
                            && verticalFolder != null
                            && verticalFolder.exists()) {
                        myBitmap = BitmapFactory.decodeFile(magazines.get(i)
                                .getCover_thumb_vertical_saved());
                    } else
                        myBitmap = BitmapFactory.decodeFile(magazines.get(i)
                                .getCover_thumb_saved());

                }

                // OFFLINE

                else if (folder.exists()) {
                    if (actualOrientation == Configuration.ORIENTATION_PORTRAIT
                            && verticalFolder != null && verticalFolder.exists())
                        myBitmap = BitmapFactory.decodeFile(magazines.get(i)
                                .getCover_thumb_vertical_saved());
                    else
                        myBitmap = BitmapFactory.decodeFile(magazines.get(i)
                                .getCover_thumb_saved());
                }
                // SINGLE ISSUE

                else if (verticalFolder.exists()) {
                    // Reached only when neither of the first two files exists, so only the
                    // vertical cover can be used.
                    myBitmap = BitmapFactory.decodeFile(magazines.get(i)
                            .getCover_thumb_vertical_saved());
                }
                // Covers with a side of exactly 1024 px are brought to fixed sizes. In landscape
                // the height becomes 576 and the width 768 for a 1024-wide image, 432 otherwise.
                // In portrait a 1024-wide image first becomes 768 x 576; then the width is kept at
                // 768 or set to 432 while the height stays. A 768 x 1024 cover in landscape ends
                // as 432 x 576. Covers of any other size are stretched to 1024 x 768.
                if (myBitmap.getWidth() == 1024
                        || myBitmap.getHeight() == 1024) {
                    if (myBitmap.getWidth() == 1024
                            && actualOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        myBitmap = Bitmap.createScaledBitmap(myBitmap, 768,
                                576, false);
                    } else
                        myBitmap = Bitmap
                                .createScaledBitmap(myBitmap,
                                        myBitmap.getWidth(),
                                        myBitmap.getHeight(), false);
                    int newWidth = myBitmap.getWidth();
                    int newHeight = myBitmap.getHeight();
                    if (actualOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        newHeight = 576;
                        if (myBitmap.getWidth() == 1024)
                            newWidth = 768;
                        else
                            newWidth = 432;
                    } else if (myBitmap.getWidth() == 768)
                        newWidth = 768;
                    else
                        newWidth = 432;
                    myBitmap = Bitmap.createScaledBitmap(myBitmap, newWidth,
                            newHeight, false);
                } else {
                    myBitmap = Bitmap.createScaledBitmap(myBitmap, 1024, 768,
                            false);
                }

                // Once an image is set the spinner is hidden. setAdjustViewBounds below keeps the
                // view's box matching the bitmap's aspect ratio.
                min.setImageBitmap(myBitmap);
                loaderMini.setVisibility(View.INVISIBLE);

            } else {
                Bitmap bitmapOrg;

                // VERSION 9999 = NO TIENE ID EN EL SERVIDOR ASI QUE PONE NO
                // IMAGE AVAILABLE
                if (actualOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    bitmapOrg = BitmapFactory.decodeResource(getResources(),
                            R.drawable.noimagefull);
                    bitmapOrg = Bitmap.createScaledBitmap(bitmapOrg, 1024, 768,
                            false);
                } else {
                    bitmapOrg = BitmapFactory.decodeResource(getResources(),
                            R.drawable.noimagefullportrait);
                    bitmapOrg = Bitmap.createScaledBitmap(bitmapOrg, 768, 1024,
                            false);
                }

                min.setImageBitmap(bitmapOrg);

                loaderMini.setVisibility(View.INVISIBLE);

            }
        } catch (Exception e) {
            Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(),
                    R.drawable.noimagefull);
            bitmapOrg = Bitmap.createScaledBitmap(bitmapOrg, 1024, 768, false);

            min.setImageBitmap(bitmapOrg);
            loaderMini.setVisibility(View.VISIBLE);
        }
        min.setAdjustViewBounds(true);

        TextView progress = new TextView(this);

        progress.setTypeface(typeFaceRegular);

        progress.setText("0/100 MB");
        progress.setTextColor(Utilidades.textColor);

        progress.setAlpha(0);
        progress.setTag(i + 5000);
        cell.addView(price);
        cell.addView(title);
        cell.addView(miniLayout);
        cell.addView(progress);

        // Delayed 100 ms so that layout has given the cover and spinner real sizes. The spinner is
        // then centred with padding; a 400 x 300 cover and a 48 px spinner give padding 176 and
        // 126.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                loaderMini.setPadding(min.getWidth() / 2
                        - (loaderMini.getWidth() / 2), min.getHeight() / 2
                        - (loaderMini.getHeight() / 2), 0, 0);
            }
        }, 100);

        // Filler cells stay in the layout for spacing, but show nothing and get no click listener.
        if (inflateTable) {
            loaderMini.setVisibility(View.INVISIBLE);
            price.setAlpha(0);
            title.setAlpha(0);
            min.setAlpha(0);
        } else {
            // Downloaded issues open on tap and show a bold title without a price. Local debug
            // issues are unpacked on tap, and anything else opens a preview with a download
            // button.
            if (downloaded) {
                price.setAlpha(0);
                title.setTypeface(typeFaceBold);
                setViewProperties(min, i, i, cell);
            } else if (!downloaded) {
                if (isDebug != null && isDebug)
                    setUnzipProperties(min, i, cell);
                else
                    setDownloadProperties(min, i, cell);
            }
        }
    }

    private void setViewProperties(ImageView image, final int i, final int aux,
                                   LinearLayout linearVertical) {

        // Makes a tap open the issue, first offering a newer version when the server's version
        // differs from the stored one.
        final AlertDialog.Builder alertVersion = new AlertDialog.Builder(this,
                R.style.dialog_light);

        String nameMag = removeExtention(magazines.get(i).getZip());

        final String urlUnzip;
        String urlCheck = magazines.get(i).getUrl();

        // Remote issues are unpacked under the external cache, in a folder named after the archive
        // without its extension. For local issues the url already is that folder.
        if (urlCheck.substring(0, 5).equals("https") || urlCheck.substring(0, 4).equals("http"))
            urlUnzip = getExternalCacheDir() + "/" + nameMag;
        else
            urlUnzip = urlCheck;

        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!downloading) {
                    // The stored version is looked up under <folder>.zip_Version, which is the key
                    // doAfterUnzip writes for archive abc.zip, and then under
                    // <folder>.button_Version. A value of -1 means neither key exists.
                    int lastSlashPos = urlUnzip.lastIndexOf('/');
                    String nameZip = urlUnzip.substring(lastSlashPos + 1,
                            urlUnzip.length());
                    String magVersion = nameZip + ".zip_Version";
                    SharedPreferences settings = getSharedPreferences(
                            PREFS_NAME, 0);
                    int numVersion = settings.getInt(magVersion, -1);
                    if (numVersion == -1) {
                        magVersion = nameZip + ".button_Version";
                        numVersion = settings.getInt(magVersion, -1);
                    }

                    // A stored 3 against a server 4 prompts, and so does -1 for an issue with no
                    // recorded version. Version 9999 never prompts, since such issues have no
                    // server copy. Ok deletes the folder and downloads again; Cancel opens the
                    // existing copy.
                    if (numVersion != Integer.parseInt(magazines.get(i)
                            .getVersion())
                            && (Integer
                            .parseInt(magazines.get(i).getVersion()) != 9999)) {
                        alertVersion.setTitle("Bütton");
                        alertVersion
                                .setMessage("A new version of this issue is available, do you want to download it?");
                        alertVersion.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        File file = new File(urlUnzip);
                                        DeleteRecursive(file);
                                        DownloadFromUrl(magazines.get(aux));
                                    }
                                });

                        alertVersion.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        openMag(urlUnzip, i);
                                    }
                                });

                        alertVersion.show();
                    } else
                        openMag(urlUnzip, i);
                }
            }
        });
    }

    private void setUnzipProperties(ImageView image, final int i,
                                    LinearLayout linearVertical) {

        // For local debug issues a tap unpacks the archive in getUrl into its own parent folder,
        // so /x/abc.zip goes into /x/. The grid is rebuilt right after the task starts, before the
        // unpacking finishes.
        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!downloading) {
                    String urlZip = magazines.get(i).getUrl();
                    String urlUnzip = urlZip.substring(0,
                            urlZip.lastIndexOf("/"))
                            + "/";

                    afterDownloadFileBackground(urlZip, urlUnzip);
                    refreshMagazines(null);
                }
            }
        });
    }

    private void setDownloadProperties(final ImageView image, final int index,
                                       final LinearLayout linearVertical) {

        // Prepares the preview overlay and a close icon for one issue. A tap on the cover saves
        // the scroll position, removes click listeners from main's direct children and adds both
        // views on top of the grid.
        final RelativeLayout previewLayout = setPreviewView(magazines.get(index), index);
        final ImageView delete = new ImageView(this);
        delete.setImageResource(R.drawable.close);
        int topBarHeight = Utilidades.getTopBarHeight(this);
        // The close icon sits one top-bar height in from the top right corner, centred on that
        // point by half its own size.
        delete.setX(_screenSize.x
                - topBarHeight
                - delete.getDrawable().getIntrinsicWidth()
                / 2);
        delete.setY(topBarHeight - delete.getDrawable().getIntrinsicHeight()
                / 2);
        // The id lets the preview's Download button find this icon with findViewById and hide it;
        // it is 654321 plus the issue index.
        delete.setId(654321 + index);
        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!downloading) {

                    actualScrollY = mainScroll.getScrollY();

                    int mainChildsCount = main.getChildCount();
                    for (int i = 0; i < mainChildsCount; i++)
                        main.getChildAt(i).setOnClickListener(null);

                    delete.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            delete.setAlpha(0f);
                            // Closing hides the overlay and rebuilds the grid on the next message.
                            // The rebuild also discards both views and restores the scroll from
                            // actualScrollY.
                            previewLayout.setVisibility(View.GONE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshMagazines(null);
                                }
                            }, 1);
                        }
                    });

                    delete.setAlpha(1f);

                    main.addView(previewLayout);
                    main.addView(delete);
                }
            }

        });

    }

    private RelativeLayout setPreviewView(final MagazineXML aMag, final int index) {
        // Builds the preview: a semi-transparent backdrop over the screen and an inset panel. The
        // panel holds price, title, summary, a spacer, the Download button and, on tablets, a
        // strip of three preview images.
        RelativeLayout previewLayout = new RelativeLayout(this);
        previewLayout.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        previewLayout.setBackgroundColor(Utilidades.backgroundColorTransparent);

        Typeface typeFace = Typeface.createFromAsset(getAssets(),
                "fonts/ReplicaRegular.otf");

        Typeface typeFaceBold = Typeface.createFromAsset(getAssets(),
                "fonts/ReplicaBold.otf");

        LinearLayout infoLayout = new LinearLayout(this);
        int topBarHeight = Utilidades.getTopBarHeight(this);
        infoLayout.setY(topBarHeight);
        infoLayout.setX(topBarHeight);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        infoLayout.setBackgroundResource(R.drawable.backgroundrepeat);
        // The panel is inset by one top-bar height on every side, so its size is the screen minus
        // twice that height.
        infoLayout.setLayoutParams(new LayoutParams(_screenSize.x
                - topBarHeight * 2, _screenSize.y - topBarHeight * 2));

        TextView price = new TextView(this);
        price.setText("FREE");
        price.setPadding(topBarHeight, topBarHeight / 2, 0, 0);
        price.setTextColor(Utilidades.textColor);
        price.setTypeface(typeFaceBold);
        infoLayout.addView(price);

        TextView title = new TextView(this);
        title.setText(aMag.getTitle());
        title.setPadding(topBarHeight, Utilidades.convertDipToPixels(5, this), 0,
                0);
        title.setTextColor(Utilidades.textColor);
        title.setTypeface(typeFace);
        infoLayout.addView(title);

        TextView description = new TextView(this);
        description.setText(aMag.getSummary());
        description.setMaxWidth(Utilidades.convertDipToPixels(280, this));
        description.setPadding(topBarHeight, Utilidades.convertDipToPixels(25, this), 0,
                0);

        description.setTextColor(Utilidades.textColor);
        description.setTypeface(typeFace);
        infoLayout.addView(description);

        // Invisible text that only adds vertical space above the button.
        TextView espacio = new TextView(this);
        espacio.setText("ESPACIO TRANSPARENTE");
        espacio.setTextSize(14);
        espacio.setAlpha(0);
        espacio.setTypeface(typeFace);
        infoLayout.addView(espacio);

        TextView download = new TextView(this);
        download.setText("Download");

        download.setX(topBarHeight);
        download.setTypeface(typeFace);
        download.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        download.setBackgroundResource(R.drawable.buttonback);
        download.setTextColor(Utilidades.textMenuColor);
        download.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        download.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Download starts the connection check for this index, then hides the overlay and
                // its close icon, found by id.
                checkConnectionAndDownload(index);
                previewLayout.setVisibility(View.GONE);
                ImageView imageDelete = findViewById(654321 + index);
                imageDelete.setAlpha(0f);
            }
        });

        infoLayout.addView(download);

        if (isTablet) {
            HorizontalScrollView scroll = generatePreviewScroll(topBarHeight,
                    index, aMag);
            infoLayout.addView(scroll);
        }

        previewLayout.addView(infoLayout);

        return previewLayout;
    }

    private HorizontalScrollView generatePreviewScroll(int topBarHeight,
                                                       final int index, final MagazineXML aMag) {

        // Builds a horizontal strip with arrows around the three preview images of the issue at
        // index, taken from previewImagesList. Each image shows its saved file when a path is
        // stored, or the placeholder otherwise. Images are 410 x 308 dp, with padding that differs
        // for the first and last.
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setPadding(0, Utilidades.convertDipToPixels(25, this), 0, 0);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout scrollLayout = new LinearLayout(this);
        scrollLayout.setGravity(Gravity.START);
        scrollLayout.setPadding(topBarHeight, 0, topBarHeight,
                topBarHeight / 2);
        scrollLayout.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        scrollLayout.setOrientation(LinearLayout.HORIZONTAL);
        scrollLayout.setGravity(Gravity.CENTER_VERTICAL);

        ImageView leftArrow = new ImageView(this);
        leftArrow.setImageResource(R.drawable.leftarrow);
        scrollLayout.addView(leftArrow);

        // previewImagesList gains one entry per issue loaded by connect(), so index must point at
        // a loaded issue.
        List<ImageView> previewsImages = previewImagesList.get(index);

        for (int i = 1; i < 4; i++) {

            ImageView image = previewsImages.get(i - 1);

            image.setTag(-i);
            if (i == 1) {
                if (aMag.getPreviewImage1Saved() != null) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(aMag
                            .getPreviewImage1Saved());
                    image.setImageBitmap(myBitmap);
                } else
                    image.setImageResource(R.drawable.noimagefull);
                image.setAdjustViewBounds(true);
                image.setLayoutParams(new LayoutParams(Utilidades.convertDipToPixels(410,
                        this), Utilidades.convertDipToPixels(308, this)));
                image.setPadding(Utilidades.convertDipToPixels(10, this),
                        Utilidades.convertDipToPixels(10, this),
                        Utilidades.convertDipToPixels(20, this), 0);
            } else if (i == 2) {
                if (aMag.getPreviewImage2Saved() != null) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(aMag
                            .getPreviewImage2Saved());
                    image.setImageBitmap(myBitmap);
                } else
                    image.setImageResource(R.drawable.noimagefull);
                image.setAdjustViewBounds(true);
                image.setLayoutParams(new LayoutParams(Utilidades.convertDipToPixels(410,
                        this), Utilidades.convertDipToPixels(308, this)));
                image.setPadding(0, Utilidades.convertDipToPixels(10, this),
                        Utilidades.convertDipToPixels(20, this), 0);
            } else if (i == 3) {
                if (aMag.getPreviewImage3Saved() != null) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(aMag
                            .getPreviewImage3Saved());
                    image.setImageBitmap(myBitmap);
                } else
                    image.setImageResource(R.drawable.noimagefull);
                image.setAdjustViewBounds(true);
                image.setLayoutParams(new LayoutParams(Utilidades.convertDipToPixels(410,
                        this), Utilidades.convertDipToPixels(308, this)));

                image.setPadding(0, Utilidades.convertDipToPixels(10, this),
                        Utilidades.convertDipToPixels(10, this), 0);
            }

            // A view can have only one parent, so an image still inside the strip of an earlier
            // preview is detached before being added here.
            if (image.getParent() == null) {
                scrollLayout.addView(image);
            } else {
                LinearLayout vg = (LinearLayout) image.getParent();
                vg.removeView(image);
                scrollLayout.addView(image);
            }
        }

        ImageView rightarrow = new ImageView(this);
        rightarrow.setImageResource(R.drawable.rightarrow);
        scrollLayout.addView(rightarrow);
        scroll.addView(scrollLayout);
        return scroll;
    }

    private void checkConnectionAndDownload(int index) {
        // isConnected also refreshes _hasWIFI, so it has to run before that field is read below.
        // On Wi-Fi the download starts at once, on mobile data the user confirms first, and with
        // no connection only a notice is shown.
        Boolean isConnected = isConnected(this);
        AlertDialog.Builder alert = new AlertDialog.Builder(this,
                R.style.dialog_light);
        if (isConnected) {

            if (_hasWIFI) {
                _downloadingMagNum = index;
                DownloadFromUrl(magazines.get(index));
            } else {
                _downloadingMagNum = index;

                alert.setTitle("Bütton");
                alert.setMessage("Download Magazine with 3G. Are you sure?");

                alert.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0,
                                                int arg1) {
                                DownloadFromUrl(magazines.get(index));
                            }
                        });
                alert.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {

                            }
                        });

                alert.show();
            }

        } else {
            alert.setTitle("Bütton");
            alert.setMessage("You are not connected to internet, please check your connection");

            alert.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {

                        }
                    });

            alert.show();
        }
    }

    private void openMag(String urlUnzip, int indice) {

        // The overlay is shown only outside single-issue mode, where it does not exist because
        // refreshMagazines never ran.
        if (!Utilidades.isSingle) {
            loadingBackground.setAlpha(1);
            loading.setAlpha(1f);
        }

        // Starts the reader for the unpacked folder. It passes url, title, summary, issue id and
        // summary page of the issue at indice in a Bundle.
        Intent intent = new Intent(this, MainScrollActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        MagazineXML aMag = magazines.get(indice);

        Bundle b = new Bundle();
        b.putString("url", urlUnzip);

        // Sacar magazine name
        String titleMagazine = aMag.getTitle();

        b.putString("magName", titleMagazine);

        // Sacar magazine summary
        String summaryMagazine = aMag.getSummary();

        b.putString("magSummary", summaryMagazine);

        b.putString("issueId", aMag.getMagazineID());

        b.putInt("SummaryPage", aMag.getSummaryPage());

        intent.putExtras(b);

        try {
            // NO_ANIMATION skips the transition; CLEAR_TOP reuses a reader already in the task by
            // clearing the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } catch (Exception e) {
            System.out.println("ERROR no se ha encontrado la magazine");
        }
    }

    private void getWebViewer(String url) {
        Typeface typeFace = Typeface.createFromAsset(getAssets(),
                "fonts/ReplicaRegular.otf");
        WebViewNavigator navegador = new WebViewNavigator(this, _screenSize,
                typeFace, url, 1, null, 0);
        Animation animation = AnimationUtils.loadAnimation(getBaseContext(),
                R.anim.browseranimation);
        animation.setStartOffset(0);
        navegador.startAnimation(animation);
        main.addView(navegador);

    }

    /**
     * CREAR MENU CONTEXTUAL PARA PREFERENCIAS
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {

        // Every item shares the view's id, so onContextItemSelected tells items apart by title.
        // The language menu lists each loaded language plus an entry that removes the filter.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (optionContextMenu == "preferences") {
            menu.setHeaderTitle("Made with Bütton");

            menu.add(0, v.getId(), 0, "Delete issues");
            menu.add(0, v.getId(), 0, "Delete all issues");
        } else if (optionContextMenu == "languages") {
            menu.setHeaderTitle("Select Language");

            for (String lang : languages) {
                menu.add(0, v.getId(), 0, lang);
            }
            menu.add(0, v.getId(), 0, "All languages");
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // Handles three kinds of item: delete all, open the deletion screen, or pick a language
        // filter. Picking a language sets languageSelected, updates the button text and rebuilds.
        if (item.getTitle() == "Delete all issues") {

            Toast.makeText(this, "Deleting all issues", Toast.LENGTH_SHORT)
                    .show();
            deleteAllIssues();

        } else if (item.getTitle() == "Delete issues") {
            // Collects entries for issues whose folder exists, either in the cache or, for local
            // debug issues, in the external folder under their title. The list alternates title
            // and zip, as in [A, a.zip, B, b.zip].
            ArrayList<String> magZip = new ArrayList<String>();
            for (int i = 0; i < magazines.size(); i++) {
                MagazineXML magazine = magazines.get(i);
                String magName = removeExtention(magazine.getZip());
                File folder = new File(getExternalCacheDir() + "/" + magName);
                Boolean isDebug = magazine.getIsDebug();

                if (!folder.exists() && isDebug != null && isDebug) {
                    String buttonViewPath = Environment
                            .getExternalStorageDirectory()
                            + "/EnduroMagazine/" + magazine.getTitle();
                    folder = new File(buttonViewPath);
                }

                if (folder.exists()) {
                    magZip.add(magazines.get(i).getTitle());
                    magZip.add(magazines.get(i).getZip());
                }
            }

            Intent intent = new Intent(this, DeleteMagsActivity.class);
            Bundle b = new Bundle();
            b.putStringArrayList("magZips", magZip);
            intent.putExtras(b);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Request code 1 routes the result to onActivityResult.
                startActivityForResult(intent, 1);
            } catch (Exception e) {
            }

        } else {
            if (item.getTitle() == "All languages") {
                languageSelected = "";
                updateTextUI("Languages");
            } else {
                languageSelected = (String) item.getTitle();
                updateTextUI((String) item.getTitle());
            }
            refreshMagazines(null);
        }

        return true;
    }

    /*
     * Callback when Activity DeleteMagsActivity closed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful deletion the copy is rebuilt from the current list, and local debug
        // issues whose folders are gone from both places are dropped. Server issues stay listed so
        // they can be downloaded again. magazines is then reset from the copy and the grid
        // rebuilt.
        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {
                try {
                    magazinesCopy = null;
                    magazinesCopy = new ArrayList<MagazineXML>(magazines);
                    for (MagazineXML aMag : magazines) {
                        String magName = removeExtention(aMag.getZip());
                        File folder = new File(getExternalCacheDir() + "/"
                                + magName);
                        Boolean isDebug = aMag.getIsDebug();

                        if (!folder.exists() && isDebug != null && isDebug) {
                            String buttonViewPath = Environment
                                    .getExternalStorageDirectory()
                                    + "/EnduroMagazine/"
                                    + aMag.getTitle();
                            folder = new File(buttonViewPath);
                            if (!folder.exists())
                                magazinesCopy.remove(aMag);
                        }
                    }
                } catch (Exception e) {
                    Log.e("Error", "Error");
                }
                magazines = new ArrayList<MagazineXML>(magazinesCopy);
                refreshMagazines(null);
            }
        }
    }

    /**
     * Actualiza el texto del selector de idioma en la vista
     */
    private void updateTextUI(final String title) {

        // The Handler is bound to the calling thread's looper, here the UI thread, so the text
        // changes on the next message rather than immediately.
        Handler textViewHandler = new Handler();
        Runnable updateTextView = new Runnable() {
            @Override
            public void run() {
                languageTextView.setText(title);
            }
        };
        textViewHandler.post(updateTextView);
    }

    public void funcionIniciarContextMenuParaPreferencias(View v) {

        // Registering and opening at once shows the context menu on a plain tap rather than a long
        // press.
        registerForContextMenu(v);
        openContextMenu(v);
    }

    /***
     * FIN MENU CONTEXTUAL
     */

    public void deleteAllIssues() {
        // Deletes every installed issue folder and resets its stored state. The downloaded flag
        // becomes false, the keys named after the folder path and that path plus pages are
        // removed, and <folder>.zip_Version becomes -1; folder /cache/abc resets abc.zip_Version.
        for (MagazineXML aMag : magazines) {
            String magName = removeExtention(aMag.getZip());
            File folder = new File(getExternalCacheDir() + "/" + magName);
            Boolean isDebug = aMag.getIsDebug();

            // En caso de que estuviera en la carpeta EnduroMagazine
            if (!folder.exists() && isDebug != null && isDebug) {
                String buttonViewPath = Environment
                        .getExternalStorageDirectory()
                        + "/EnduroMagazine/" + aMag.getTitle();
                folder = new File(buttonViewPath);
            }

            if (folder.exists()) {
                DeleteRecursive(folder);

                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(aMag.getZip(), false);
                editor.remove(folder.getAbsolutePath()).commit();
                editor.remove(folder.getAbsolutePath() + "pages").commit();

                int lastSlashPos = folder.getAbsolutePath().lastIndexOf('/');
                String nameZip = folder.getAbsolutePath().substring(
                        lastSlashPos + 1, folder.getAbsolutePath().length());

                String magVersion = nameZip + ".zip_Version";
                editor.putInt(magVersion, -1);
                editor.commit();
            }
        }

        // Then prunes local debug issues with no folder left and rebuilds, as onActivityResult
        // does.
        try {
            magazinesCopy = null;
            magazinesCopy = new ArrayList<MagazineXML>(magazines);
            for (MagazineXML aMag : magazines) {
                String magName = removeExtention(aMag.getZip());
                File folder = new File(getExternalCacheDir() + "/" + magName);
                Boolean isDebug = aMag.getIsDebug();

                if (!folder.exists() && isDebug != null && isDebug) {
                    String buttonViewPath = Environment
                            .getExternalStorageDirectory()
                            + "/EnduroMagazine/"
                            + aMag.getTitle();
                    folder = new File(buttonViewPath);
                    if (!folder.exists())
                        magazinesCopy.remove(aMag);
                }
            }
        } catch (Exception e) {
            Log.e("Error", "Error");
        }
        magazines = new ArrayList<MagazineXML>(magazinesCopy);
        refreshMagazines(null);
    }

    public RelativeLayout getTopBar() {
        // Builds the bar across the top: a right-aligned group of buttons and the logo at the
        // left. The group's x offset is a fixed dp width from the right edge, chosen by viewer
        // mode and tablet size; phones outside viewer mode, which show only Preferences, use 126
        // dp.
        RelativeLayout top = new RelativeLayout(this);

        top.setBackgroundColor(Utilidades.topColor);

        top.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                Utilidades.getTopBarHeight(this)));

        top.setAlpha(0.9f);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);

        if (Utilidades.isViewer) {
            if (!isTablet) {
                buttons.setX(_screenSize.x - Utilidades.convertDipToPixels(210, this));
            } else {
                buttons.setX(_screenSize.x - Utilidades.convertDipToPixels(270, this));
            }
        } else {
            if (!isTablet) {
                buttons.setX(_screenSize.x - Utilidades.convertDipToPixels(126, this));
            } else {
                buttons.setX(_screenSize.x - Utilidades.convertDipToPixels(270, this));
            }
        }

        top.addView(buttons);

        Typeface typeFace = Typeface.createFromAsset(getAssets(),
                "fonts/ReplicaRegular.otf");

        // The language picker is built only on tablets outside viewer mode.
        if (!Utilidades.isViewer && isTablet) {
            languageTextView = new TextView(this);
            languageTextView.setText("Languages");
            languageTextView.setTypeface(typeFace);
            languageTextView.setBackgroundResource(R.drawable.buttonback);
            languageTextView.setTextColor(Utilidades.textMenuColor);
            languageTextView.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
            registerForContextMenu(languageTextView);
            languageTextView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    optionContextMenu = "languages";
                    MenuActivity.this.funcionIniciarContextMenuParaPreferencias(v);
                }
            });
            buttons.addView(languageTextView);
        }


        TextView prefs = new TextView(this);
        prefs.setText("Preferences");
        prefs.setTypeface(typeFace);
        prefs.setBackgroundResource(R.drawable.buttonback);
        prefs.setTextColor(Utilidades.textMenuColor);
        prefs.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
        registerForContextMenu(prefs);
        prefs.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                optionContextMenu = "preferences";
                MenuActivity.this.funcionIniciarContextMenuParaPreferencias(v);
            }
        });
        buttons.addView(prefs);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        boolean logged = settings.getBoolean("login", false);

        // In viewer mode the button reads the stored login flag. Login opens the credential
        // dialog; Logout clears the flag, reloads as guest and relabels itself.
        if (Utilidades.isViewer) {
            final TextView log = new TextView(this);
            log.setTypeface(typeFace);
            log.setBackgroundResource(R.drawable.buttonback);
            log.setTextColor(Utilidades.textMenuColor);
            log.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);

            if (!logged) {
                log.setText("Login");
                log.setClickable(true);
                log.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        login();
                    }
                });
            } else {
                log.setText("Logout");
                log.setClickable(true);
                log.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        SharedPreferences settings = getSharedPreferences(
                                PREFS_NAME, 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("login", false);
                        editor.commit();
                        logout();
                        log.setText("Login");
                    }
                });
            }
            buttons.addView(log);
        }

        // Without a logo frame the logo text is drawn; otherwise a logo image is sized from
        // logoFrame's x and y in dp. Both sit 22 dp from the left on phones and 70 dp on tablets.
        if (Utilidades.logoFrame == null) {
            TextView logoText = new TextView(this);

            logoText.setText(Utilidades.logoText);
            logoText.setTextColor(Utilidades.textColor);
            if (!isTablet) {
                logoText.setX(Utilidades.convertDipToPixels(22, this));
                if (!isTablet)
                    logoText.setTextSize(20);
                else
                    logoText.setTextSize(25);
            } else {
                logoText.setX(Utilidades.convertDipToPixels(70, this));
                logoText.setTextSize(25);
            }
            logoText.setTypeface(typeFace);
            top.setGravity(Gravity.CENTER_VERTICAL);

            top.addView(logoText);
        } else {
            ImageView menuLogo = new ImageView(this);
            menuLogo.setBackgroundResource(R.drawable.logo_menu);
            menuLogo.setLayoutParams(new LayoutParams(Utilidades.convertDipToPixels(Utilidades.logoFrame.x,
                    this), Utilidades.convertDipToPixels(Utilidades.logoFrame.y, this)));

            if (!isTablet) {
                menuLogo.setX(Utilidades.convertDipToPixels(22, this));
            } else {
                menuLogo.setX(Utilidades.convertDipToPixels(70, this));
            }
            top.setGravity(Gravity.CENTER_VERTICAL);

            top.addView(menuLogo);
        }

        return top;
    }

    private void checkLanguage(String lang) {

        // Adds lang only if it is not yet present, keeping first-seen order.
        if (!languages.contains(lang)) {
            languages.add(lang);
        }
    }

    private void connect() {

        // Create a new HttpClient and Post Header
        try {
            // Runs on a pool thread. It posts a form to the catalogue endpoint, caches the
            // response as Issues.xml, parses it into magazines and prepares preview views and
            // languages. It then starts a thread that caches cover and preview images, handles the
            // one-time autologin, removes leftover archives and finally adds issues found in local
            // folders.
            DefaultHttpClient client = new DefaultHttpClient();
            // set the connection time
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 5000);

            String resolution = "0";

            if (_screenSize.x >= 2048)
                // Alta resolucion
                resolution = "0";
            else if (_screenSize.y >= 2048)
                // Alta resolucion
                resolution = "0";

            List<NameValuePair> postValues = new ArrayList<NameValuePair>(2);
            HttpPost httppost;
            // Viewer mode posts the user's email, password and resolution; otherwise the app
            // token, resolution and device type are posted.
            if (Utilidades.isViewer) {
                httppost = new HttpPost(Utilidades.apiURL + "allMagazines/");

                postValues.add(new BasicNameValuePair("em", _user));
                postValues.add(new BasicNameValuePair("pw", _pass));
                postValues.add(new BasicNameValuePair("rt", resolution));
            } else {
                httppost = new HttpPost(Utilidades.apiURL + "issues/");

                postValues.add(new BasicNameValuePair("tk",
                        "YOUR_APP_TOKEN"));
                postValues.add(new BasicNameValuePair("rt", resolution));
                postValues.add(new BasicNameValuePair("device", "android"));
            }

            // Form Data
            httppost.setEntity(new UrlEncodedFormEntity(postValues));

            // Execute HTTP Post Request

            HttpResponse response = client.execute(httppost);
            String ret = EntityUtils.toString(response.getEntity());

            // EntityUtils decodes a body without a declared charset as ISO-8859-1. Re-encoding
            // with that charset and decoding as UTF-8 recovers UTF-8 text.
            String traduction = new String(ret.getBytes("8859_1"),
                    "utf-8");
            // The raw catalogue is kept so that checkMag2XML can look up ids and summary pages of
            // local issues later, even offline.
            write2File("Issues.xml", traduction);
            StringReader myStringReader = new StringReader(traduction);
            MagazineXMLParser saxparser = new MagazineXMLParser(myStringReader);
            // A list left by an earlier call is extended rather than replaced.
            if (magazines != null) {
                magazines.addAll(saxparser.parse());
            } else {
                magazines = saxparser.parse();
            }

            languages = new ArrayList<String>();

            // For each issue in the list, a trio of preview views is appended to previewImagesList
            // and its language is recorded.
            for (int i = 0; i < magazines.size(); i++) {
                List<ImageView> imagesPreview = new ArrayList<ImageView>();
                for (int j = 0; j < 3; j++) {
                    imagesPreview.add(new ImageView(this));
                }

                previewImagesList.add(imagesPreview);
                checkLanguage(magazines.get(i).getLanguage());
            }

            // The cover thread gets its own list copy, so later changes to magazines do not
            // disturb its loop. It still writes saved paths into the same MagazineXML objects.
            final List<MagazineXML> magazinesToCache = new ArrayList<MagazineXML>(magazines);
            new Thread(new Runnable() {
                public void run() {
                    downloadImage2Cache(magazinesToCache);
                }
            }).start();

        } catch (ClientProtocolException e) {
            Log.d("HTTPCLIENT", e.getLocalizedMessage());
        } catch (IOException e) {
            Log.d("HTTPCLIENT", e.getLocalizedMessage());
        }
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // Runs only on the first load of this activity and only when a stored login exists. If the
        // stored user differs, connect calls itself with those credentials, and the nested call
        // appends that account's issues to the list.
        if (settings.getBoolean("login", false) && _entry) {
            // mitad autologin //
            _entry = false;

            if (!_user.equals(settings.getString("user", ""))) {
                _user = settings.getString("user", "");
                _pass = settings.getString("pass", "");
                connect();
            }

            // Fin mitad autologin //
        }

        // Removes archives left in the cache, named after each issue's zip.
        if (magazines != null) {
            int magazinesSize = magazines.size();
            for (int i = 0; i < magazinesSize; i++)
                deleteZips(i);
        }

        // The cache is scanned as plain folders and the viewer folder as archives, which changes
        // the zip name given to each found issue.
        if (_checkLocalMags) {
            File folder = new File(getExternalCacheDir() + "/");
            getLocalMagazines(folder, false);

            if (Utilidades.isViewer) {
                File viewerFolder = new File(Environment
                        .getExternalStorageDirectory() + "/EnduroMagazine");
                getLocalMagazines(viewerFolder, true);
            }
            _checkLocalMags = false;
        }

    }

    public void downloadImage2Cache(List<MagazineXML> magazines) {
        // Runs off the UI thread. For each issue it caches the cover as <zip name>.png and the
        // vertical cover as <zip name>Vertical.png in the external cache, only when the file is
        // missing, then saves three previews. Saved paths are set even when a download fails, so
        // readers of those paths must check that the file exists.
        File folder = new File(getExternalCacheDir() + "/");
        InputStream in = null;
        int magazinesSize = magazines.size();

        for (int i = 0; i < magazinesSize; i++) {

            try {
                String nameMag = removeExtention(magazines.get(i).getZip());
                File file = new File(folder, nameMag + ".png");

                if (!file.exists()) {
                    String urlCover = magazines.get(i).getCover_thumb();

                    // The image is compressed as JPEG at quality 85 even though the name ends in
                    // .png; BitmapFactory detects the format from content.
                    if (urlCover != "") {
                        in = OpenHttpConnection(urlCover);
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        OutputStream fOut = null;
                        try {
                            fOut = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85,
                                    fOut);
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        fOut.flush();
                        fOut.close();
                        final int aux = i;

                        // The view update is posted to the UI thread. When the grid has not
                        // reached this index yet, the next rebuild picks up the saved file
                        // instead.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // La tabla puede no estar creada aun: entonces lee la portada guardada
                                if (aux >= coversList.size())
                                    return;
                                coversList.get(aux).setImageBitmap(bitmap);
                                coverLoadersList.get(aux).setVisibility(
                                        ProgressBar.GONE);
                            }
                        });
                    }
                }

                magazines.get(i).setCover_thumb_saved(file.getPath());

                File verticalFile = new File(folder, nameMag + "Vertical.png");

                if (!verticalFile.exists()) {

                    String urlCover = magazines.get(i)
                            .getCover_thumb_vertical();

                    if (urlCover != "") {
                        in = OpenHttpConnection(urlCover);
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);

                        OutputStream fOut = null;
                        try {
                            fOut = new FileOutputStream(verticalFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85,
                                    fOut);
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        fOut.flush();
                        fOut.close();
                        // The vertical cover is pushed to the grid only for issues with no regular
                        // cover URL.
                        if (magazines.get(i).getCover_thumb() == "") {
                            final int aux = i;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (aux >= coversList.size())
                                        return;
                                    coversList.get(aux).setImageBitmap(bitmap);
                                    coverLoadersList.get(aux).setVisibility(
                                            ProgressBar.GONE);
                                }
                            });
                        }
                    }
                }

                magazines.get(i).setCover_thumb_vertical_saved(verticalFile.getPath());

                if (in != null)
                    in.close();

                // Cargar ahora los previews para cada magazine

                savePreviewImages(folder, magazines.get(i), i);

            } catch (IOException e1) {
                // An IOException ends work on this issue only, and the loop continues with the
                // next one.
                System.out.println("ERROR DOWNLOADIMAGE!!");
            }
        }
    }

    public void savePreviewImages(File folder, MagazineXML aMag, final int index) {
        // Downloads each of the three previews to <zip name>PreviewN.png when missing, records the
        // saved path, and pushes a newly downloaded bitmap into the matching preview view at
        // index. When the file already exists no bitmap is decoded here, and generatePreviewScroll
        // decodes it from the saved path instead.
        for (int i = 1; i < 4; i++) {
            try {
                Bitmap bitmap = null;
                File file = new File(folder, removeExtention(aMag.getZip())
                        + "Preview" + i + ".png");
                if (!file.exists()) {
                    InputStream in = null;
                    if (i == 1)
                        in = OpenHttpConnection(aMag.getPreviewImage1());
                    else if (i == 2)
                        in = OpenHttpConnection(aMag.getPreviewImage2());
                    else if (i == 3)
                        in = OpenHttpConnection(aMag.getPreviewImage3());
                    bitmap = BitmapFactory.decodeStream(in);

                    OutputStream fOut = null;
                    try {
                        fOut = new FileOutputStream(file);
                        // PNG is lossless and ignores the quality value, so 85 has no effect here.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    fOut.flush();
                    fOut.close();
                    if (in != null)
                        in.close();
                }
                if (i == 1) {
                    aMag.setPreviewImage1Saved(file.getPath());
                    if (bitmap != null) {
                        final Bitmap auxBitmap = bitmap;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                previewImagesList.get(index)
                                        .get(0)
                                        .setImageBitmap(auxBitmap);
                            }
                        });
                    }
                } else if (i == 2) {
                    aMag.setPreviewImage2Saved(file.getPath());
                    if (bitmap != null) {
                        final Bitmap auxBitmap = bitmap;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                previewImagesList.get(index)
                                        .get(1)
                                        .setImageBitmap(auxBitmap);

                            }
                        });
                    }
                } else if (i == 3) {
                    aMag.setPreviewImage3Saved(file.getPath());
                    if (bitmap != null) {
                        final Bitmap auxBitmap = bitmap;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                previewImagesList.get(index)
                                        .get(2)
                                        .setImageBitmap(auxBitmap);
                            }
                        });
                    }
                }
            } catch (IOException e1) {
            }
        }
    }

    public void getLocalMagazines(File folder, boolean zip) {
        // Turns entries of folder that the loaded list does not already know into offline issues.
        // An entry qualifies when it is a directory, an extensionless file or a .zip, and is none
        // of __MACOSX, the cached catalogue file or one reserved folder name. abc.zip qualifies,
        // abc.png is skipped, and a directory a.b is taken whole.
        if (!folder.exists()) {
            folder.mkdir();
        }
        File[] files = folder.listFiles();
        if (folder.exists()) {
            for (File file : files) {
                boolean founded = false;
                String nameFile = file.getName();
                if (magazines != null) {
                    for (MagazineXML mag : magazines) {

                        String nameMag = removeExtention(mag.getZip());

                        // An entry is known when an issue's zip name without extension equals the
                        // entry name, so a folder abc matches zip abc.zip.
                        if (nameFile.equals(nameMag)) {
                            founded = true;
                        }
                    }
                } else {
                    magazines = new ArrayList<MagazineXML>();
                }

                // buscar extension como .zip
                int point = nameFile.lastIndexOf('.');
                // Marker for no extension. Directories always keep it, so dots in folder names are
                // not treated as extensions.
                String extension = "EXTENSION";
                if (point != -1 && !file.isDirectory())
                    extension = nameFile.substring(point);
                if (!founded
                        && !nameFile.equals("__MACOSX")
                        && !nameFile.equals("Issues.xml")
                        && (extension.equals("EXTENSION") || extension
                        .equals(".zip"))
                        && !nameFile.equals("ButtonView"))
                {
                    MagazineXML magazineActual = new MagazineXML();
                    String idMag;
                    if (!file.isDirectory())
                        nameFile = removeExtention(nameFile);

                    // The id comes from the cached catalogue when an issue with the same archive
                    // name is listed there; otherwise the name itself is used.
                    idMag = checkMag2XML(nameFile, "id");
                    if (idMag.equals("")) {
                        idMag = nameFile;
                    }

                    // Archives from the viewer folder get a double .zip.zip suffix, which
                    // addMag2Menu strips twice to find their unpacked folder.
                    if (zip) {
                        magazineActual.setMagazineID(idMag);
                        magazineActual.setZip(nameFile + ".zip.zip");
                    } else {
                        magazineActual.setMagazineID(idMag);
                        magazineActual.setZip(nameFile + ".zip");
                    }
                    // Version 9999, the debug flag and the OFFLINE summary mark the entry as
                    // local; login and logout remove entries by that summary.
                    magazineActual.setVersion("9999");
                    magazineActual.setIsDebug(true);
                    magazineActual.setMagazine(" ");
                    magazineActual.setTitle(nameFile);
                    magazineActual.setUrl(file.getPath());
                    magazineActual.setDate("OFFLINE");

                    String coverPath = file.getPath() + "/cover_thumb.png";
                    File coverFile = new File(coverPath);

                    // Without cover_thumb.png inside, the cover is the sibling file named
                    // <path>.png. /cache/abc gives /cache/abc.png, which is where
                    // downloadImage2Cache stores covers named after the archive.
                    if (!coverFile.exists()) {
                        int lastSlashPos = coverPath.lastIndexOf('/');
                        String nameZip = coverPath
                                .substring(0, lastSlashPos);
                        coverPath = nameZip + ".png";
                    }

                    magazineActual.setCover_thumb(coverPath);
                    magazineActual.setCover_thumb_saved(coverPath);
                    magazineActual.setSummary("OFFLINE");
                    int summaryPage = 0;
                    // A missing or non-numeric summary page leaves 0.
                    try {
                        summaryPage = Integer.parseInt(checkMag2XML(nameFile,
                                "summaryPage"));
                    } catch (Exception e) {
                    }
                    magazineActual.setSummaryPage(summaryPage);
                    magazines.add(magazineActual);

                }
            }
        } else {
            System.out
                    .println("No se ha encontrado la carpeta Button en sdCard "
                            + folder);
        }
    }

    private InputStream OpenHttpConnection(String urlString)
            throws IOException {
        // Returns the body stream only for HTTP 200, following redirects. Any other status, a
        // failed connect or a non-HTTP URL, whose cast fails inside the try, returns null. The
        // caller reads and closes the stream.
        InputStream in = null;
        int response = -1;

        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        if (!(conn instanceof HttpURLConnection))
            System.out.println("Not an HTTP connection!!");

        try {
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            response = httpConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK)
                in = httpConn.getInputStream();
        } catch (Exception e) {
            System.out.println("ERROR OPEN HTTP CONNECTION!!");
        }
        return in;
    }

    public void DownloadFromUrl(MagazineXML magazine) {
        // zipName is set before the task starts, because the dialog's Cancel button and
        // onPostExecute both use it. The archive is saved as the external cache file named after
        // it.
        downloadFile = new DownloadFile();
        downloadFile.zipName = magazine.getZip();
        downloadFile.executeOnExecutor(ThreadPoolSingleton.getInstance().pool,
                magazine.getUrl(), magazine.getZip());

    }

    public void afterDownloadFileBackground(String urlZip, String urlUnzip) {
        // Makes sure the target folder exists, then unpacks urlZip into it on the shared pool.
        File fileUnzip = new File(urlUnzip);
        if (!fileUnzip.exists()) {
            fileUnzip.mkdir();
        }

        UnzipMag unzipMagTask = new UnzipMag();
        unzipMagTask.executeOnExecutor(ThreadPoolSingleton.getInstance().pool,
                urlZip, urlUnzip);
    }

    private String manualZip(String zipName) {
        // Returns the name without its last extension only when exactly one dot remains and it is
        // not the first character. abc.zip.zip gives abc.zip, while abc.zip and a.b.c.zip give
        // null. zipName must contain a dot, since substring(0, -1) throws.
        int lastPeriodPos = zipName.lastIndexOf('.');

        String name = zipName.substring(0, lastPeriodPos);

        lastPeriodPos = name.lastIndexOf('.');
        if (lastPeriodPos > 0) {
            String name2 = name.substring(0, lastPeriodPos);
            if (name2.lastIndexOf('.') == -1) {
                return name;
            }
        }

        return null;
    }

    private void _dirChecker(String dir, String urlUnzip) {

        // urlUnzip must end with a separator, since dir is appended to it directly.
        File f = new File(urlUnzip + dir);

        if (!f.isDirectory())
            f.mkdirs();

    }

    public static String removeExtention(String filePath) {
        // Unless the path names an existing directory, drops everything from the last dot of the
        // final name: /x/abc.zip gives /x/abc and abc.zip.zip gives abc.zip. Names without a dot,
        // or whose only dot is the first character such as .hidden, come back unchanged.
        File f = new File(filePath);
        if (!f.isDirectory()) {

            String name = f.getName();

            int lastPeriodPos = name.lastIndexOf('.');
            if (lastPeriodPos > 0) {
                // There is a period and it's not the first character
                File renamed = new File(f.getParent(), name.substring(0,
                        lastPeriodPos));
                filePath = renamed.getPath();

                // Now filePath won't have the extension
            }
        }
        return filePath;
    }

    void DeleteRecursive(File dir) {

        // Deletes depth first, so each directory is empty before its own delete. A plain file
        // passed in is left alone, and failures to delete files are only logged.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File temp = new File(dir, children[i]);
                if (temp.isDirectory()) {

                    DeleteRecursive(temp);
                } else {

                    boolean deleted = temp.delete();
                    if (!deleted) {
                        Log.d("DeleteRecursive", "DELETE FAIL");
                    }
                }
            }

            dir.delete();

        } else
            return;

    }

    /**
     * Streams an issue archive to the external cache behind a progress dialog, then hands it to
     * UnzipMag. Its parameters are the URL and the archive name.
     */
    class DownloadFile extends AsyncTask<String, String, Boolean> {
        private String zipName = "";
        private ProgressDialog progressDialog;
        /**
         * Archive size in whole MB. It is 0 when the size is unknown, since -1 bytes divided by a
         * megabyte truncates to 0, and also for files under 1 MB.
         */
        private int maxprogress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(MenuActivity.this);
            progressDialog.setTitle("EnduroMagazine");
            progressDialog.setIcon(R.drawable.ic_launcher);
            progressDialog.setMessage("Downloading Issue... Please wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            // Cancel stops the task, deletes the partial file, clears its downloaded flag and
            // rebuilds the grid.
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                    "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            downloading = false;
                            downloadFile.cancel(true);
                            String folder = getExternalCacheDir() + "/"
                                    + zipName;
                            File f = new File(folder);
                            f.delete();

                            SharedPreferences settings = getSharedPreferences(
                                    PREFS_NAME, 0);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean(zipName, false);
                            editor.commit();
                            refreshMagazines(null);
                            int magazinesSize = magazines.size();

                            for (int i = 0; i < magazinesSize; i++) {
                                if (magazines.get(i).getZip().equals(zipName)) {
                                    try {
                                        Integer.parseInt(magazines.get(i)
                                                .getMagazineID());
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            dialog.dismiss();
                        }
                    });

            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... aurl) {

            try {
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                // The size comes from a first connection, and the data from a second one opened by
                // openStream.
                maxprogress = (int) byteToMB(conexion.getContentLength());
                progressDialog.setMax(maxprogress);

                InputStream input = new BufferedInputStream(url.openStream());

                OutputStream output = new FileOutputStream(
                        getExternalCacheDir() + "/" + aurl[1]);

                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while ((count = input.read(data)) > 0) {
                    total += count;
                    // Progress is published in whole megabytes after each 1 KB chunk, so many
                    // updates repeat the same value.
                    publishProgress("" + byteToMB(total));

                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure returns false, and onPostExecute then skips unpacking and clears the
                // downloaded flag.
                return false;
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Covers three display cases. Below the known size a bar shows current and total MB.
            // With an unknown size the maximum grows to one above the current value, so 3 MB shows
            // 3 of 4. Once the total is reached, a spinner labelled INSTALLING appears; a 50 MB
            // archive shows the bar up to 49 and switches at 50.
            if (Integer.parseInt(progress[0]) < maxprogress) {
                progressDialog.setProgress(Integer.parseInt(progress[0]));

                progressDialog.setProgressNumberFormat("%1d MB / %2d MB");
            } else if (maxprogress <= 0) {

                int actualMBytes = Integer.parseInt(progress[0]);

                progressDialog.setMax(actualMBytes + 1);

                progressDialog.setProgress(actualMBytes);

                progressDialog.setProgressNumberFormat("Downloading %1d MB...");

            } else {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setProgressNumberFormat("INSTALLING");
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog.isShowing()) {
                progressDialog.hide();
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Unpacking starts only when the download succeeded, since && skips unzipMag
            // otherwise. unzipMag always returns true, so the reset below runs only for failed
            // downloads.
            Boolean resultUnzip = result && unzipMag();

            refreshMagazines(null);

            downloading = false;

            if (!resultUnzip) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(zipName, false);
                editor.commit();
                refreshMagazines(null);

                for (int i = 0; i < magazines.size(); i++) {
                    if (magazines.get(i).getZip().equals(zipName)) {
                        try {
                            Integer.parseInt(magazines.get(i)
                                    .getMagazineID());
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        public long byteToMB(long byteTransform) {
            // Integer division truncates, so 1.5 MB reports 1.
            return byteTransform / (1024 * 1024);
        }

        private Boolean unzipMag() {
            // Marks the archive as downloaded before unpacking starts, then chooses paths. Names
            // with a double extension go to a fixed subfolder of the cache; others unpack straight
            // into the cache, so abc.zip unpacks cache/abc.zip into cache/. The target folder is
            // URL-decoded, turning %20 into a space.
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(zipName, true);
            editor.commit();
            String name = manualZip(zipName);

            String urlZip;
            String urlUnzip;

            if (name != null) {
                urlZip = getExternalCacheDir() + "/" + "EnduroMagazine" + "/"
                        + name;
                urlUnzip = getExternalCacheDir() + "/" + "EnduroMagazine" + "/";
                try {
                    urlUnzip = URLDecoder.decode(urlUnzip,
                            "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                urlZip = getExternalCacheDir() + "/" + zipName;
                urlUnzip = getExternalCacheDir() + "/";
                try {
                    urlUnzip = URLDecoder.decode(urlUnzip,
                            "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            afterDownloadFileBackground(urlZip, urlUnzip);

            return true;
        }
    }

    /**
     * Unpacks an archive on a pool thread behind a spinner dialog. It then renames the extracted
     * top folder to the archive name, deletes the archive and records the installed version.
     */
    class UnzipMag extends AsyncTask<String, String, Boolean> {
        private ProgressDialog progressDialogUnzip;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialogUnzip = new ProgressDialog(MenuActivity.this);
            progressDialogUnzip.setTitle("EnduroMagazine");
            progressDialogUnzip.setIcon(R.drawable.ic_launcher);
            progressDialogUnzip.setMessage("Installing Issue... Please wait");
            progressDialogUnzip.setIndeterminate(false);
            progressDialogUnzip.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialogUnzip.setCancelable(false);
            progressDialogUnzip.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                String urlZip = params[0];
                String urlUnzip = params[1];

                FileInputStream fin = new FileInputStream(urlZip);
                BufferedInputStream bin = new BufferedInputStream(fin);
                ZipInputStream zin = new ZipInputStream(bin);
                ZipEntry ze = null;
                String folderExport = "";
                while ((ze = zin.getNextEntry()) != null) {
                    // Entries whose path would leave urlUnzip are skipped.
                    if (!isInsideFolder(new File(urlUnzip),
                            new File(urlUnzip + ze.getName())))
                        continue;
                    if (ze.isDirectory()) {

                        _dirChecker(ze.getName(), urlUnzip);
                        // The first directory entry is taken as the archive's top folder for the
                        // rename below.
                        if (folderExport == "")
                            folderExport = ze.getName();
                    } else {
                        byte[] buffer = new byte[2048];

                        FileOutputStream fout = new FileOutputStream(urlUnzip
                                + ze.getName());
                        BufferedOutputStream bos = new BufferedOutputStream(
                                fout, buffer.length);
                        int size;
                        while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
                            bos.write(buffer, 0, size);
                        }
                        bos.flush();
                        bos.close();
                        fout.flush();
                        fout.close();
                        zin.closeEntry();
                    }
                }
                zin.close();
                fin.close();

                // Renombra la carpeta extraida al nombre del zip
                File file;
                // A top folder whose name contains 00 loses its last four characters, so Issue001/
                // becomes Issue; otherwise its name is kept.
                if (folderExport.contains("00"))
                    file = new File(urlUnzip
                            + folderExport.substring(0,
                            folderExport.length() - 4));
                else
                    file = new File(urlUnzip + folderExport);

                if (!file.isDirectory())
                    file.mkdirs();
                // The final name is the archive name without .zip, or without .button when .zip is
                // absent, URL-decoded; cache/My%20Mag.zip becomes the folder cache/My Mag.
                String urlZipAux = urlZip;
                String extension = ".zip";
                if (urlZipAux.lastIndexOf(extension) != -1)
                    urlZipAux = urlUnzip
                            + urlZip.substring(urlZip.lastIndexOf('/') + 1,
                            urlZip.lastIndexOf(extension));
                else {
                    extension = ".button";
                    urlZipAux = urlUnzip
                            + urlZip.substring(urlZip.lastIndexOf('/') + 1,
                            urlZip.lastIndexOf(extension));
                }
                urlZipAux = URLDecoder
                        .decode(urlZipAux, "UTF-8");
                File newF = new File(urlZipAux);
                if (!newF.isDirectory())
                    newF.mkdirs();
                // renameTo moves the extracted folder onto the new name, and the archive is then
                // deleted.
                file.renameTo(newF);
                new File(urlZip).delete();

                doAfterUnzip(urlZip);
                progressDialogUnzip.dismiss();
            }
            catch (Exception e) {
                Log.e("Decompress", "unzip", e);
                progressDialogUnzip.dismiss();
            }
            // The result is always null; the dialog is dismissed above on both the success and the
            // failure path.
            return null;
        }

        private void doAfterUnzip(String urlZip) {

            // Stores the downloaded flag and <archive>_Version for the archive file name; abc.zip
            // with version 3 gives abc.zip_Version = 3. The version is read only when the issue's
            // id parses as an integer. Otherwise -1 is stored, because the id parse throws before
            // the version is read.
            int lastSlashPos = urlZip.lastIndexOf('/');
            String nameZip = urlZip.substring(lastSlashPos + 1,
                    urlZip.length());
            int version = -1;

            int magazinesSize = magazines.size();
            for (int i = 0; i < magazinesSize; i++) {
                if (magazines.get(i).getZip().equals(nameZip)) {
                    try {
                        Integer.parseInt(magazines.get(i)
                                .getMagazineID());
                        version = Integer.parseInt(magazines.get(i)
                                .getVersion());
                    } catch (Exception e) {
                    }
                }
            }
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(nameZip, true);
            String magVersion = nameZip + "_Version";
            editor.putInt(magVersion, version);
            editor.commit();
        }
    }

    private void login() {
        // Asks for email and password. On Ok, offline entries are dropped and the new credentials
        // drive a fresh Connection. The credentials and the login flag are then stored for the
        // autologin in connect and for the top bar.
        AlertDialog.Builder alert = new AlertDialog.Builder(this,
                R.style.dialog_light);

        alert.setTitle("Bütton Login");
        alert.setMessage("Enter your user and pasword");

        LinearLayout fields = new LinearLayout(this);

        fields.setOrientation(LinearLayout.VERTICAL);

        final EditText user = new EditText(this);
        user.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText pass = new EditText(this);
        pass.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        fields.addView(user);
        fields.addView(pass);

        alert.setView(fields);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // MATAR TODOS LOS OFFLINE
                Iterator<MagazineXML> i = magazines.iterator();
                while (i.hasNext()) {
                    MagazineXML s = i.next();
                    if (s.getSummary().equals("OFFLINE")) {
                        i.remove(); // remove current element and go on
                    }
                }
                _user = user.getText().toString();
                _pass = pass.getText().toString();
                Connection connection = new Connection();
                connection.executeOnExecutor(
                        ThreadPoolSingleton.getInstance().pool,
                        (Object[]) null);

                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("user", _user);
                editor.putString("pass", _pass);
                editor.putBoolean("login", true);
                editor.commit();
            }
        });

        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

        alert.show();
    }

    private void autoLogin(String user, String pass) {
        // MATAR TODOS LOS OFFLINE
        Iterator<MagazineXML> i = magazines.iterator();
        while (i.hasNext()) {
            MagazineXML s = i.next();
            if (s.getSummary().equals("OFFLINE")) {
                i.remove(); // remove current element and go on
            }
        }

        _user = user;
        _pass = pass;
        Connection connection = new Connection();
        connection.executeOnExecutor(ThreadPoolSingleton.getInstance().pool,
                (Object[]) null);

    }

    private void logout() {
        // Resets to the guest account and reloads from scratch. magazines is set to null, so
        // connect starts a new list.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        Iterator<MagazineXML> i = magazines.iterator();

        while (i.hasNext()) {
            MagazineXML s = i.next();
            if (s.getSummary().equals("OFFLINE")) {
                i.remove(); // remove current element and go on
            } else if (!settings.getBoolean(s.getZip(), false))
                i.remove();
        }
        magazines = null;
        setInitUser();
        Connection connection = new Connection();
        connection.executeOnExecutor(ThreadPoolSingleton.getInstance().pool,
                (Object[]) null);

    }

    /**
     * Runs connect on the shared pool and rebuilds on the UI thread. onPostExecute must copy
     * magazines into magazinesCopy before calling refreshMagazines, because filterMagazines
     * restores magazines from that copy; a null list stays null.
     */
    private class Connection extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... arg0) {
            connect();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            magazinesCopy = magazines == null ? null
                    : new ArrayList<MagazineXML>(magazines);
            refreshMagazines(result);

        }
    }

    public void write2File(String fileName, String data) {
        // Writes data to fileName in the external cache, creating the folder when needed; failures
        // are only logged.
        File outDir = new File(getExternalCacheDir() + "/");
        if (!outDir.isDirectory()) {
            outDir.mkdir();
        }

        try {
            if (!outDir.isDirectory()) {
                throw new IOException(
                        "Unable to create directory Issues.xml. Maybe the SD card is mounted?");
            }

            File outputFile = new File(outDir, fileName);
            Writer writer = new BufferedWriter(new FileWriter(outputFile));
            writer.write(data);

            writer.close();
        } catch (IOException e) {
            Log.w("eztt", e.getMessage(), e);
            // Unable to create file, likely because external storage is
            // not currently mounted.
        }
    }

    public String checkMag2XML(String fileName, String typeGet) {
        // Re-reads and parses the cached catalogue on every call. It returns, as text, the id or
        // summary page of the issue whose archive name without extension equals fileName, and an
        // empty string when no issue matches. typeGet must be id or summaryPage.
        String xml = "";
        try {
            xml = getStringFromFile(getExternalCacheDir() + "/" + "Issues.xml");
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringReader myStringReader = new StringReader(xml);
        MagazineXMLParser saxparser = new MagazineXMLParser(myStringReader);
        List<MagazineXML> localMags = saxparser.parse();

        String info = "";
        for (MagazineXML magazineXML : localMags) {
            String compare = removeExtention(magazineXML.getZip());
            if (compare.equals(fileName)) {
                if (typeGet == "id") {
                    info = magazineXML.getMagazineID();
                    break;
                } else if (typeGet == "summaryPage") {
                    info = Integer.toString(magazineXML.getSummaryPage());
                    break;
                }
            }
        }
        return info;
    }

    public static String convertStreamToString(InputStream is) throws Exception {
        // Reads line by line with the default charset and appends \n after every line. As a result
        // \r\n endings become \n, and a non-empty result always ends with \n.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        is.close();
        return sb.toString();
    }

    public static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String convert = convertStreamToString(fin);

        fin.close();
        return convert;
    }

    private void deleteZips(int i) {
        // Removes the downloaded archive of issue i from the cache; File.delete just returns false
        // when there is none.
        String folder = getExternalCacheDir() + "/" + magazines.get(i).getZip();
        File f = new File(folder);
        try {
            f.delete();
        } catch (Exception e) {
        }
    }

    // ________________STATS BEGIN _______________________

    private void sendStatsAppInstall() {

        // Starts the two-step report: TokenStatsConnect gets a session id, then SetStats2Server
        // sends the install details with it.
        TokenStatsConnect tokenStatsConnect = new TokenStatsConnect();
        tokenStatsConnect.executeOnExecutor(
                ThreadPoolSingleton.getInstance().pool, (Object[]) null);
    }

    private String tokenStatsConnect() {

        // primera conexion de autoIdentificacion con el server.
        try {
            // Posts the app token and returns the session id when the parsed reply starts with
            // status 1. Any other reply, or a network error, gives null.
            DefaultHttpClient client = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(Utilidades.connectTokenUrl);

            List<NameValuePair> postValues = new ArrayList<NameValuePair>(2);

            postValues.add(new BasicNameValuePair("token",
                    "YOUR_APP_TOKEN"));

            // Form Data
            httppost.setEntity(new UrlEncodedFormEntity(postValues));

            // Execute HTTP Post Request
            HttpResponse response = client.execute(httppost);
            String ret = EntityUtils.toString(response.getEntity());

            String traduction = new String(ret.getBytes("8859_1"),
                    "utf-8");

            StringReader myStringReader = new StringReader(traduction);
            RequestSessionIDParser sessionIDParser = new RequestSessionIDParser(
                    myStringReader);
            String[] respuesta = sessionIDParser.parse();

            if (respuesta != null) {
                if (respuesta[0].equals("1")) {// respuesta positiva
                    return respuesta[1];

                } else if (respuesta[0].equals("0")) { // respuesta negativa

                }
            }
        } catch (ClientProtocolException e) {
            Log.d("HTTPCLIENT", e.getLocalizedMessage());
        } catch (IOException e) {
            Log.d("HTTPCLIENT", e.getLocalizedMessage());
        }
        return null;
    }

    private class TokenStatsConnect extends AsyncTask<Object, Object, Object> {
        private String sessionID = null;

        @Override
        protected Object doInBackground(Object... arg0) {
            sessionID = tokenStatsConnect();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The second step always starts, even when no session id came back.
            SetStats2Server setStats2Server = new SetStats2Server();
            setStats2Server.executeOnExecutor(
                    ThreadPoolSingleton.getInstance().pool, sessionID);
        }

    }

    private class SetStats2Server extends AsyncTask<String, Object, Object> {

        @Override
        protected Object doInBackground(String... params) {
            String sessionId = params[0];
            setStats2Server(sessionId);
            return null;
        }
    }

    private void setStats2Server(String sessionId) {

        // Sends device model, OS version, language, app version name and package name as a small
        // XML document, together with the session id. An OK reply clears repeatConnect. A first
        // failure restarts the whole chain once; a second failure writes numLaunch 0, so the next
        // launch counts as the first and reports again.
        String model = Utilidades.getModel();
        String version = Utilidades.getVersion();
        String bundleID = getPackageName();

        String language = Utilidades.getLanguage();

        String versionName = null;

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String xmlAppInstall = "<?xml version='1.0' encoding='UTF-8'?>"
                + "<stats>" + "<platform>Android</platform>" + "<device>"
                + model + "</device>" + "<osversion>" + version
                + "</osversion>" + "<lang>" + language + "</lang>"
                + "<version>" + versionName + "</version>" + "<bundleid>"
                + bundleID + "</bundleid>" + "</stats>";

        try {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(Utilidades.appInstall);

            List<NameValuePair> postValues = new ArrayList<NameValuePair>(2);

            postValues.add(new BasicNameValuePair("sessionID", sessionId));
            postValues.add(new BasicNameValuePair("xml", xmlAppInstall));

            // Form Data
            httppost.setEntity(new UrlEncodedFormEntity(postValues, "UTF-8"));

            // Execute HTTP Post Request

            HttpResponse response = client.execute(httppost);
            String ret = EntityUtils.toString(response.getEntity());
            String traduction = new String(ret.getBytes("8859_1"),
                    "utf-8");

            StringReader myStringReader = new StringReader(traduction);
            CheckAppInstallConnection checkAppInstallConnection = new CheckAppInstallConnection(
                    myStringReader);
            String checkResponse = checkAppInstallConnection.parse();

            // respuesta del server

            if (checkResponse.equals("OK")) {
                repeatConnect = false;
            } else {

                if (!repeatConnect) {
                    TokenStatsConnect tokenStatsConnect = new TokenStatsConnect();
                    tokenStatsConnect.executeOnExecutor(
                            ThreadPoolSingleton.getInstance().pool,
                            (Object[]) null);
                    repeatConnect = true;
                } else {
                    SharedPreferences settings = getSharedPreferences(
                            PREFS_NAME, 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("numLaunch", 0).commit();
                }
            }

        } catch (ClientProtocolException e) {
            Log.d("HTTPCLIENT", e.getLocalizedMessage());
        } catch (IOException e) {
            Log.d("HTTPCLIENT", e.getLocalizedMessage());
        }
    }

    // _________STATS END_________________________________

    public Point getSizeScreen() {

        // Pixel size of the default display for the current orientation, so width and height swap
        // on rotation.
        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        return size;
    }

    public Boolean isTablet() {
        // Estimates the diagonal in inches from pixels over dpi on each axis and treats 5 or more
        // as a tablet. 720 x 1280 at 320 dpi gives 2.25 and 4.0 inches and a diagonal of about
        // 4.59, so false. 1280 x 800 at 160 dpi gives 8 and 5, about 9.43, so true.
        DisplayMetrics metrics = new DisplayMetrics();

        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Compute screen size

        float screenWidth = metrics.widthPixels / metrics.xdpi;

        float screenHeight = metrics.heightPixels / metrics.ydpi;

        float size = (float) Math.sqrt(Math.pow(screenWidth, 2)

                + Math.pow(screenHeight, 2));

        return size >= 5;
    }

}
