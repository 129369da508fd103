// Stand-in for PhotoView's PhotoViewAttacher (library not served here): lets the user pinch to
// zoom an ImageView, between 1x and 3x.
package com.github.chrisbanes.photoview;

import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Pinch zoom is clamped to 1x–3x by scaling the whole view, unlike the library, which changes the
 * image matrix and also pans.
 */
public class PhotoViewAttacher {

    private static final float MAX_SCALE = 3f;

    private final ImageView imageView;
    private float scale = 1f;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        final ScaleGestureDetector detector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        scale = Math.max(1f, Math.min(MAX_SCALE, scale * d.getScaleFactor()));
                        update();
                        return true;
                    }
                });
        imageView.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
    }

    // Applies the current zoom to the view.
    public void update() {
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);
    }
}
