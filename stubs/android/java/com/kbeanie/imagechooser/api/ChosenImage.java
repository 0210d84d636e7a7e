// Stand-in for the image-chooser library's ChosenImage: that library isn't served here.
// Plain fields, so Gson can save and restore it.
package com.kbeanie.imagechooser.api;

public class ChosenImage {

    String filePathOriginal;
    String fileThumbnailSmall;

    public String getFilePathOriginal() {
        return filePathOriginal;
    }

    public String getFileThumbnailSmall() {
        return fileThumbnailSmall;
    }
}
