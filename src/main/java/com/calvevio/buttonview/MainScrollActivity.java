package com.calvevio.buttonview;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.Arrays;

/**
 * Lector: muestra en orden las paginas de una revista (carpetas 001, 002...
 * dentro de "url", cada una con la imagen de su pagina) en una vista con scroll.
 */
public class MainScrollActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        setTitle(extras.getString("magName"));

        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);

        File[] folders = new File(extras.getString("url")).listFiles();
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                File image = pageImage(folder);
                if (image != null) {
                    ImageView page = new ImageView(this);
                    page.setAdjustViewBounds(true);
                    page.setTag(image.getPath());
                    page.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
                    pages.addView(page);
                }
            }
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(pages);
        setContentView(scroll);
    }

    /** La imagen de una carpeta de pagina (001, 002...), o null si no lo es. */
    private static File pageImage(File folder) {
        if (!folder.isDirectory() || !folder.getName().matches("\\d+"))
            return null;
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"))
                return file;
        }
        return null;
    }
}
