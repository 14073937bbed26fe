/*
 * Loader that decodes image bytes and returns a copy masked to a circle. FacebookImageLoader uses
 * it for profile pictures and treats a null result as "not an image". The intermediate decode is
 * kept in a field so that cancellation can recycle it.
 */
package jp.valrevio.workout.utils.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v4.content.AsyncTaskLoader;

public class RoundImageFactory extends AsyncTaskLoader<Bitmap> {
    private byte[] binaryData;
    private Bitmap original;

    public RoundImageFactory(Context context, byte[] binaryData) {
        super(context);
        this.binaryData = binaryData;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Bitmap loadInBackground() {
        // Bytes that do not decode to a bitmap give no image.
        original = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
        if (original == null) return null;

        // The output is the source size with alpha, so pixels outside the circle stay transparent.
        Bitmap output = Bitmap.createBitmap(original.getWidth(), original.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        canvas.drawColor(Color.TRANSPARENT);
        // The radius is half the width, so for a non-square image a 100x60 source gives radius 50
        // centred at (50,30), cut at the top and bottom.
        canvas.drawCircle(original.getWidth() / 2.0F, original.getHeight() / 2.0F, original.getWidth() / 2, paint);

        // SRC_IN keeps the photo only where the circle was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(original, 0, 0, paint);

        original.recycle();
        original = null;

        return output;
    }

    @Override
    public void onCanceled(Bitmap data) {
        super.onCanceled(data);

        if (data != null) {
            data.recycle();
        }

        if (original != null && !original.isRecycled()) {
            original.recycle();
        }
    }
}
