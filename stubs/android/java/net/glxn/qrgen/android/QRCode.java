// Stand-in for QRGen's Android QRCode: that library isn't served here. A small replacement that
// has zxing core make the QR matrix and draws it black on white into an Android Bitmap (125 px,
// QRGen's default size).
package net.glxn.qrgen.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRCode {

    private final String texto;

    private QRCode(String texto) {
        this.texto = texto;
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    public Bitmap bitmap() {
        BitMatrix matriz;
        try {
            matriz = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 125, 125);
        } catch (WriterException e) {
            throw new RuntimeException(e);
        }
        int largura = matriz.getWidth();
        int altura = matriz.getHeight();
        int[] pixels = new int[largura * altura];
        for (int y = 0; y < altura; y++) {
            for (int x = 0; x < largura; x++) {
                pixels[y * largura + x] = matriz.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, largura, altura, Bitmap.Config.ARGB_8888);
    }
}
