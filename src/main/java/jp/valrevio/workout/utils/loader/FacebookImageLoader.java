package jp.valrevio.workout.utils.loader;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseArray;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jp.valrevio.workout.utils.callback.FacebookImageLoaderCallback;

/**
 * Shared HTTP client that downloads profile images and rounds them through loaders on the
 * activity. initialize replaces the shared instance.
 */
public class FacebookImageLoader extends AsyncHttpClient implements LoaderManager.LoaderCallbacks<Bitmap> {
    private static FacebookImageLoader sharedClient;

    public static FacebookImageLoader initialize(SherlockFragmentActivity activity) {
        sharedClient = new FacebookImageLoader(activity);
        return sharedClient;
    }

    public static FacebookImageLoader sharedInstance() {
        return sharedClient;
    }

    private SherlockFragmentActivity activity;
    private SparseArray<FacebookImageLoaderCallback> callbacks;
    private SparseArray<String> facebookIds;
    private int loaderId;
    /** How many times a failed download is issued again before it is given up. */
    private static final int MAX_RETRY = 3;
    /**
     * loopj 1.4.4 reaches a handler from the main looper only through a weak reference, so an
     * image was lost when garbage collection came first: each handler is held until it finishes.
     */
    private final Set<BinaryHttpResponseHandler> runningHandlers =
            Collections.synchronizedSet(new HashSet<BinaryHttpResponseHandler>());

    public FacebookImageLoader(SherlockFragmentActivity activity) {
        super();
        sharedClient = this;
        this.activity = activity;
        facebookIds = new SparseArray<String>();
        callbacks = new SparseArray<FacebookImageLoaderCallback>();
        loaderId = 2000;
    }

    /**
     * Loader ids cycle from 2000 to 2999. The first id is 2001, and after 2999 the next is 2000.
     * This keeps them apart from other loader ids used on the same activity.
     */
    private int getLoaderId() {
        if (++loaderId > 2999) {
            loaderId = 2000;
        }
        return loaderId;
    }

    public void getProfileImage(final String facebookId, final String url, final FacebookImageLoaderCallback callback) {
        getProfileImage(facebookId, url, callback, MAX_RETRY);
    }

    private void getProfileImage(final String facebookId, final String url, final FacebookImageLoaderCallback callback, final int retry) {
        sharedClient.get(url, new BinaryHttpResponseHandler() {
            {
                runningHandlers.add(this);
            }

            @Override
            public void onFinish() {
                runningHandlers.remove(this);
            }

            @Override
            public void onSuccess(byte[] binaryData) {
                super.onSuccess(binaryData);

                Bundle bundle = new Bundle();
                bundle.putByteArray("data", binaryData);

                int loaderId = getLoaderId();
                if (callback != null) {
                    callbacks.put(loaderId, callback);
                }
                // Both maps are keyed by loader id, so onLoadFinished can find the request again.
                facebookIds.put(loaderId, facebookId);
                activity.getSupportLoaderManager().initLoader(loaderId, bundle, FacebookImageLoader.this);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // On failure the same download is issued again with the same arguments, up to
                // MAX_RETRY times; after that the row keeps its progress until it asks again.
                if (retry > 0) getProfileImage(facebookId, url, callback, retry - 1);
            }
        });
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        return new RoundImageFactory(activity, args.getByteArray("data"));
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
        int id = loader.getId();
        FacebookImageLoaderCallback callback = callbacks.get(id);
        String facebookId = facebookIds.get(id);
        facebookIds.remove(id);
        // The loader is destroyed so its id can be reused when the counter wraps around.
        activity.getSupportLoaderManager().destroyLoader(id);
        if (data == null) {
            // The bytes were no image: nothing to show, as after a failed download.
            callbacks.remove(id);
        } else if (callback != null) {
            callbacks.remove(id);
            callback.getImageDidFinished(facebookId, data);
        } else {
            // No one will receive this bitmap, so it is recycled here.
            data.recycle();
        }
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {

    }
}
