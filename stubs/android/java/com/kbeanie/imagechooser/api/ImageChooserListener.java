// Stand-in for the image-chooser library's ImageChooserListener: that library isn't served here.
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {
    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
