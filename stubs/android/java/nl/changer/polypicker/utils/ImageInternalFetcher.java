// Stand-in for polypicker's ImageInternalFetcher: that library isn't served here.
// loadImage decodes the image and shows it with its longest side at most the given size.
package nl.changer.polypicker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.InputStream;

public class ImageInternalFetcher {

    private final Context context;
    private final int tamanho;

    public ImageInternalFetcher(Context context, int size) {
        this.context = context;
        this.tamanho = size;
    }

    public void loadImage(Uri uri, ImageView imageView) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            float escala = Math.min(1f, (float) tamanho / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * escala),
                    Math.round(bitmap.getHeight() * escala), true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
