package com.calvevio.buttonview.Utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Navegador a pantalla completa que muestra una url (el banner del menu).
 */
public class WebViewNavigator extends WebView {

    public WebViewNavigator(Context context, Point screenSize, Typeface typeFace,
                            String url, int mode, String title, int index) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(screenSize.x, screenSize.y));
        loadUrl(url);
    }
}
