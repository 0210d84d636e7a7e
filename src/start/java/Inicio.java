/*
 * Builds the activity named by the package's launch intent, then builds whatever activity it
 * started next from the recorded intent. It runs the main looper's queue, walks the resulting view
 * tree printing each visible text or hint, and draws the decor view into a bitmap saved as PNG.
 * The server is stopped in the finally block even when a step throws.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ServidorLince;

/**
 * The start example: the host's part, and no more. Robolectric opens the launcher activity from the
 * launcher intent with the stand-in server running, follows it to the screen it lands on, prints
 * that screen's texts and saves a picture of it in target/inicio.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        // The server is up before the launcher runs, so requests made by the first screens get
        // answers.
        ServidorLince servidor = ServidorLince.iniciar(Integer.getInteger("lince.porta", 8089));
        try {
            Intent lancador = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("br.com.valnelor.lince");
            Activity splash = Robolectric.buildActivity(
                    Class.forName(lancador.getComponent().getClassName()).asSubclass(Activity.class), lancador).setup().get();
            // setup takes the launcher through onCreate, where it calls startActivity; Robolectric
            // only records that intent, so the next screen is built here from it.
            Intent proxima = shadowOf(splash).getNextStartedActivity();
            Activity tela = Robolectric.buildActivity(
                    Class.forName(proxima.getComponent().getClassName()).asSubclass(Activity.class), proxima).setup().get();
            // Runs what is already queued on the main looper, so posted UI work shows in the
            // printout and the picture.
            shadowOf(Looper.getMainLooper()).idle();
            View raiz = tela.getWindow().getDecorView();
            System.out.println("Tela: " + tela.getClass().getSimpleName());
            imprimir(raiz);
            Bitmap imagem = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
            raiz.draw(new Canvas(imagem));
            try (FileOutputStream saida = new FileOutputStream("target/inicio.png")) {
                imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
            }
        } finally {
            servidor.parar();
        }
    }

    private static void imprimir(View v) {
        // A hidden view and everything under it are skipped; an empty field prints its hint in
        // brackets instead.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.length() > 0) System.out.println("  " + t.getText());
            else if (t.getHint() != null) System.out.println("  [" + t.getHint() + "]");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimir(((ViewGroup) v).getChildAt(i));
    }
}
