/*
 * Starts the app the way its launcher does, checks that the title shows the default guide, then
 * renders the whole decor view into a bitmap saved as a PNG and prints every shown, non-empty
 * TextView.
 */
package com.dravedex.guias.alpelupe;

import static org.junit.Assert.assertEquals;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravedex.guias.guadalajara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * El arranque: el lanzador abre la portada de la guía actual. Escribe target/pantalla.png e imprime los textos.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArranqueTest {

    @Test
    public void elLanzadorAbreLaPortadaDeLaGuia() throws Exception {
        ActivityMain main = Guia.start();

        assertEquals("Guadalajara", ((TextView) main.findViewById(R.id.tvGuia)).getText().toString());

        View window = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which must be non-zero for
        // createBitmap. Under the class's native graphics mode, draw fills it with real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/pantalla.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(window);
    }

    private static void printTexts(View view) {
        // Recursion stops at TextViews: hidden or empty ones print nothing, and leaf views of
        // other types are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
