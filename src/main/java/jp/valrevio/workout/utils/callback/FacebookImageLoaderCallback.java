/*
 * FacebookImageLoader calls this with the rounded profile bitmap, but only when the downloaded
 * bytes decoded to an image.
 */
package jp.valrevio.workout.utils.callback;

import android.graphics.Bitmap;

public interface FacebookImageLoaderCallback {
    public void getImageDidFinished(String facebookId, Bitmap image);
}
