package br.com.valnelor.lince.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import br.com.valnelor.lince.model.Usuario;
import br.com.valnelor.lince.service.UsuarioRepositorio;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared helpers. The message helpers are called from worker threads as well, so each posts its
 * work through runOnUiThread.
 */
public class Utils {

    /**
     * The application context, set by the Application (and again by Mapa) before the prefs load.
     */
    public static Context context;
    /**
     * The device's push token, sent on login and logout. Splash sets it from the push registration.
     */
    public static String Token = "";

    public static void loadPrefs() {
        loadPrefs(context);
    }

    /**
     * Opens the prefs that UsuarioRepositorio stores the user and card in, and reloads the stored
     * user into UsuarioRepositorio and returns it (null when none is stored). getUsuarioLogado
     * calls this when it has no user, so this must not call getUsuarioLogado.
     */
    public static Usuario loadPrefs(Context ctx) {
        UsuarioRepositorio.SharedPref = ctx.getSharedPreferences("Lince", Context.MODE_PRIVATE);
        return UsuarioRepositorio.loadUsuarioLogado();
    }

    public static void Toast(final String mensagem, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, mensagem, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A Toast lasts at most LENGTH_LONG (3.5 s), so it is shown again every second until tempo ms
     * have passed.
     */
    public static void ToastComTempo(final String mensagem, final int tempo, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Toast toast = Toast.makeText(activity, mensagem, Toast.LENGTH_LONG);
                toast.show();
                new CountDownTimer(tempo, 1000) {
                    public void onTick(long restante) {
                        toast.show();
                    }

                    public void onFinish() {
                        toast.cancel();
                    }
                }.start();
            }
        });
    }

    public static void Erro(final String mensagem, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle("Erro")
                        .setMessage(mensagem)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    public static void criarDialog(final String mensagem, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(mensagem)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    /**
     * Must be called on the UI thread. The caller dismisses the dialog when its work ends;
     * Dialog.dismiss may be called from the worker thread, as it posts itself to the UI thread.
     */
    public static ProgressDialog Carregando(String mensagem, Activity activity) {
        return ProgressDialog.show(activity, "", mensagem, true, false);
    }

    /**
     * A date of the server, "yyyy-MM-dd HH:mm:ss", as the lists show it: "dd/MM/yyyy HH:mm". Text
     * in any other form is shown as it came.
     */
    public static String dataHora(String data) {
        try {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(data));
        } catch (Exception e) {
            return data;
        }
    }

    /**
     * The form the amount fields use: "50,00", "1.234,56".
     */
    public static NumberFormat NumberFormat() {
        NumberFormat formato = NumberFormat.getNumberInstance(new Locale("pt", "BR"));
        formato.setMinimumFractionDigits(2);
        formato.setMaximumFractionDigits(2);
        return formato;
    }

    /**
     * Reads that form back: "R$ 1.234,56" gives 1234.56. Dots go before the comma becomes the
     * decimal point. Unparsable text gives 0.
     */
    public static double campoToDouble(String valor) {
        String s = valor.replaceAll("\\.", "").replaceAll(",", ".").replace("R$", "");
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The CPF check digits. Mask characters ("###.###.###-##") are dropped first; 11 digits all
     * alike pass the arithmetic but are not valid CPFs.
     */
    public static boolean validacpf(String cpf) {
        String numeros = cpf.replaceAll("[^0-9]", "");
        if (numeros.length() != 11 || numeros.matches("(\\d)\\1{10}")) {
            return false;
        }
        for (int digito = 9; digito <= 10; digito++) {
            // The first check digit weighs the 9 digits by 10 down to 2; the second weighs the 10
            // digits by 11 down to 2.
            int soma = 0;
            for (int i = 0; i < digito; i++) {
                soma += (numeros.charAt(i) - '0') * (digito + 1 - i);
            }
            int resto = 11 - (soma % 11);
            if (resto >= 10) {
                resto = 0;
            }
            if (resto != numeros.charAt(digito) - '0') {
                return false;
            }
        }
        return true;
    }

    /**
     * Scales the image to fit a square of maxImageSize, keeping its proportions.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());
        return Bitmap.createScaledBitmap(realImage, width, height, filter);
    }

    /**
     * Draws the marker drawable into a new bitmap and writes the text (the price) across its middle.
     * The drawable must have an intrinsic size.
     */
    public static Bitmap writeOnDrawable(Context ctx, int drawableId, String texto) {
        Drawable drawable = ctx.getResources().getDrawable(drawableId);
        int largura = drawable.getIntrinsicWidth();
        int altura = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, largura, altura);
        drawable.draw(canvas);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(altura / 4f);
        canvas.drawText(texto, largura / 2f, (altura - paint.ascent() - paint.descent()) / 2f, paint);
        return bitmap;
    }

    /**
     * Logcat cuts a line at about 4000 characters, so a long reply is logged in pieces.
     */
    public static void logBigMessage(String mensagem) {
        for (int i = 0; i < mensagem.length(); i += 4000) {
            Log.d("Lince", mensagem.substring(i, Math.min(mensagem.length(), i + 4000)));
        }
    }
}
