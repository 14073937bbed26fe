/*
 * Background loader that turns a list of resource ids for one exercise into bitmaps, using
 * Config's default, thumbnail or retina variant. Constructors fix the ids, the variant and an
 * interval. Every start forces a fresh load, and a cancelled result has its bitmaps recycled.
 * Results keep the order of the id list.
 */
package jp.valrevio.workout.utils.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.valrevio.workout.config.Config;

public class ExerciseImageLoader extends AsyncTaskLoader<List<Bitmap>> {
    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_THUMBNAIL = 2;
    public static final int TYPE_RETINA = 3;

    private int exerciseId;
    private List<Integer> resIds;
    private int interval;
    private int type;

    /**
     * Single-image form: the list holds only resId, type is TYPE_DEFAULT, and interval stays 0.
     */
    public ExerciseImageLoader(Context context, int exerciseId, int resId) {
        super(context);
        type = TYPE_DEFAULT;
        this.exerciseId = exerciseId;
        this.resIds = new ArrayList<Integer>();
        resIds.add(resId);
    }

    public ExerciseImageLoader(Context context, int exerciseId, int resId, int type) {
        super(context);
        this.type = type;
        this.exerciseId = exerciseId;
        this.resIds = new ArrayList<Integer>();
        resIds.add(resId);
    }

    /**
     * Copies the given list, so later changes by the caller do not change what is loaded.
     */
    public ExerciseImageLoader(Context context, int exerciseId, List<Integer> resIds, int interval) {
        super(context);
        type = TYPE_DEFAULT;
        this.interval = interval;
        this.exerciseId = exerciseId;
        this.resIds = new ArrayList<Integer>(resIds);
    }

    public ExerciseImageLoader(Context context, int exerciseId, List<Integer> resIds, int type, int interval) {
        super(context);
        this.type = type;
        this.interval = interval;
        this.exerciseId = exerciseId;
        this.resIds = new ArrayList<Integer>(resIds);
    }

    public int getExerciseId() {
        return exerciseId;
    }

    /**
     * This value is only stored for the caller; loadInBackground ignores it.
     */
    public int getInterval() {
        return interval;
    }

    @Override
    protected void onStartLoading() {
        // Loads on every start, even after a result was delivered, because nothing is cached here.
        forceLoad();
    }

    @Override
    public void onCanceled(List<Bitmap> data) {
        // A discarded result is never delivered, so each of its bitmaps is recycled here, then a
        // collection is hinted.
        super.onCanceled(data);

        if (data != null) {
            Iterator<Bitmap> itr = data.iterator();
            while (itr.hasNext()) {
                Bitmap bm = itr.next();
                bm.recycle();
            }

            System.gc();
        }
    }

    @Override
    public List<Bitmap> loadInBackground() {
        List<Bitmap> bms = new ArrayList<Bitmap>();
        Iterator<Integer> itr = resIds.iterator();

        while (itr.hasNext()) {
            int id = itr.next();
            // A type other than the three constants adds nothing, so, for example, type 0 with
            // three ids yields an empty list.
            switch (type) {
                case TYPE_DEFAULT:
                    bms.add(Config.getBitmap(id));
                    break;
                case TYPE_THUMBNAIL:
                    bms.add(Config.getThumbnailBitmap(id));
                    break;
                case TYPE_RETINA:
                    bms.add(Config.getRetinaBitmap(id));
                    break;
            }

        }

        System.gc();

        return bms;
    }
}
