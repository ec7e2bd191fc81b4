package com.calvevio.buttonview.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;

import java.util.Locale;

/**
 * Ajustes de la app y utilidades comunes.
 */
public class Utilidades {

    /** true: visor (login, revistas en la carpeta EnduroMagazine). */
    public static boolean isViewer = false;

    /** true: app de una sola revista, incluida con la app. */
    public static boolean isSingle = false;

    public static int textColor = Color.rgb(33, 33, 33);
    public static int textMenuColor = Color.WHITE;
    public static int topColor = Color.rgb(238, 238, 238);
    public static int backgroundColorTransparent = Color.argb(204, 0, 0, 0);

    /** Tamaño en dp del logo de la barra superior; null muestra logoText. */
    public static Point logoFrame = null;
    public static String logoText = "EnduroMagazine";

    /** Servidor del editor (el servidor de prueba de stubs/ en esta maquina). */
    public static String apiURL = "http://localhost:8089/api/";
    public static String connectTokenUrl = "http://localhost:8089/stats/connect/";
    public static String appInstall = "http://localhost:8089/stats/appinstall/";

    public static int convertDipToPixels(float dips, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
                context.getResources().getDisplayMetrics());
    }

    public static int getTopBarHeight(Context context) {
        return convertDipToPixels(50, context);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
