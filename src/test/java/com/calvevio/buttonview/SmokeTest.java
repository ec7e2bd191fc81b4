package com.calvevio.buttonview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() throws Exception {
        MenuActivity a = Robolectric.buildActivity(MenuActivity.class).setup().get();
        for (int i = 0; i < 50; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        System.out.println("DIALOG " + ShadowDialog.getLatestDialog());
        System.out.println("GM " + System.getProperty("robolectric.graphicsMode"));
        android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeResource(a.getResources(), com.buttonpublish.EnduroPro.R.drawable.noimagefull);
        System.out.println("BMP " + b.getWidth() + " " + b.getClass() + " " + b.getPixel(1,1));
    }
}
