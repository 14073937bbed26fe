/*
 * Loads one full-size bitmap for a resource id through Config on a background thread, with the
 * fragment's activity as context. Every start forces a new load, and a cancelled result is
 * recycled.
 */
package jp.valrevio.workout.utils.loader;

import android.graphics.Bitmap;
import android.support.v4.content.AsyncTaskLoader;

import com.actionbarsherlock.app.SherlockFragment;

import jp.valrevio.workout.config.Config;

public class ShareImageLoader extends AsyncTaskLoader<Bitmap> {
    private int imageResId;

    public ShareImageLoader(SherlockFragment fragment, int imgResId) {
        super(fragment.getSherlockActivity());
        imageResId = imgResId;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public void onCanceled(Bitmap data) {
        super.onCanceled(data);
        if (data != null) {
            data.recycle();
        }
    }

    @Override
    public Bitmap loadInBackground() {
        return Config.getOriginalBitmap(imageResId);
    }
}
