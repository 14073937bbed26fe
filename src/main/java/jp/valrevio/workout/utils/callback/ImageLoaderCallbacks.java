/*
 * Listeners for exercise image loading. Both carry the exercise id so a receiver can match the
 * result: one delivers AnimationComponents, the other a single Bitmap.
 */
package jp.valrevio.workout.utils.callback;

import android.graphics.Bitmap;

import jp.valrevio.workout.utils.AnimationComponents;

public interface ImageLoaderCallbacks {
    public interface LoadImagesCallback {
        void loadImagesDidFinished(int exerciseId, AnimationComponents components);
    }

    public interface LoadImageCallback {
        void loadImageDidFinished(int exerciseId, Bitmap bitmap);
    }
}
