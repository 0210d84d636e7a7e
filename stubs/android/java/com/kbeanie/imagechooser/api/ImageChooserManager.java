// Stand-in for the image-chooser library's ImageChooserManager: that library isn't served here.
// choose() starts the gallery (291) or the camera (294, writing to a file of ours in files/imagechooser,
// lent to it through the app's FileProvider "<package>.imagechooser": an app targeting SDK < 30 may
// not hand out a file:// Uri there); submit() copies the picked image to a file of ours, or takes
// the camera's file, makes its small thumbnail and hands both to the listener, on the calling thread.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ImageChooserManager {

    private static final int GALERIA = 291;
    private static final int CAMERA = 294;
    // the small thumbnail's longest side, in pixels
    private static final int MINIATURA = 200;

    private final Activity activity;
    private final int type;
    private final File pasta;
    private ImageChooserListener listener;
    private String filePath;

    public ImageChooserManager(Activity activity, int type, boolean shouldCreateThumbnails) {
        this.activity = activity;
        this.type = type;
        pasta = new File(activity.getFilesDir(), "imagechooser");
        pasta.mkdirs();
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    public String choose() {
        if (type == CAMERA) {
            filePath = novoArquivo().getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".imagechooser", new File(filePath)));
            activity.startActivityForResult(intent, CAMERA);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(intent, GALERIA);
        }
        return filePath;
    }

    public void reinitialize(String path) {
        filePath = path;
    }

    public void submit(int requestCode, Intent data) {
        try {
            ChosenImage image = new ChosenImage();
            if (requestCode == GALERIA) {
                File copia = novoArquivo();
                InputStream in = activity.getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(copia);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                out.close();
                image.filePathOriginal = copia.getAbsolutePath();
            } else {
                image.filePathOriginal = filePath;
            }
            Bitmap original = BitmapFactory.decodeFile(image.filePathOriginal);
            float escala = (float) MINIATURA / Math.max(original.getWidth(), original.getHeight());
            Bitmap miniatura = Bitmap.createScaledBitmap(original, Math.round(original.getWidth() * escala),
                    Math.round(original.getHeight() * escala), true);
            image.fileThumbnailSmall = new File(pasta, "small_" + new File(image.filePathOriginal).getName())
                    .getAbsolutePath();
            FileOutputStream out = new FileOutputStream(image.fileThumbnailSmall);
            miniatura.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            listener.onImageChosen(image);
        } catch (Exception e) {
            listener.onError(e.toString());
        }
    }

    private File novoArquivo() {
        return new File(pasta, UUID.randomUUID() + ".jpg");
    }
}
