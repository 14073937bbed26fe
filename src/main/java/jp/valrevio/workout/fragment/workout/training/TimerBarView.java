/*
 * Draws a horizontal progress bar. A tiled dot pattern covers the whole view, a red bar runs from
 * the left edge to runnerBackGroundXPoint, and an icon sits at runnerXPoint: the runner while
 * training, the break-time icon otherwise. Each onDraw while training moves both positions right
 * by one step of (width - 23 dp) / towardTime, so towardTime redraws carry the icon from 0 toward
 * the right end. setBarPoint, setReturnBarPoint and update request those redraws. After
 * endTraining, every draw pins both positions to the end and shows the bar blue.
 */
package jp.valrevio.workout.fragment.workout.training;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import jp.valrevio.workout.R;
import jp.valrevio.workout.config.Config;

public class TimerBarView extends View {

    /**
     * Number of steps for a full run; 0 stops all movement, since updateBarPoint divides by it
     * only when nonzero.
     */
    private float towardTime;
    /**
     * The bar's end leads the icon by this 23 dp. The same amount is taken off the travel, so the
     * icon stops 23 dp short of the right edge.
     */
    private float firstBackGroundPoint;
    private float imageYPoint;

    private boolean isReturnPoint;
    private boolean isTraining;
    private boolean isFinish;

    private Bitmap breakTime;
    private Bitmap runner;

    private Paint paintBm;
    private Paint paintBar;
    private Paint paintDot;

    private float runnerBackGroundXPoint;
    private float runnerXPoint;

    // 前回の何秒時点の数値
    private float whatSecValue;


    public TimerBarView(Context context) {
        super(context);
        init();
    }

    public TimerBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        isReturnPoint = false;
        firstBackGroundPoint = Config.convertDpToPx(23f);
        isTraining = true;
        // Vertical offset of both icons from the top.
        imageYPoint = Config.convertDpToPx(2.5f);

        paintDot = new Paint();
        paintDot.setShader(new BitmapShader(Config.getBitmap(R.drawable.dot),
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

        paintBar = new Paint();
        paintBm = new Paint();
        paintBm.setAntiAlias(true);
        paintBar.setColor(Config.getColor(R.color.red));

        runner = Config.getBitmap(R.drawable.icon_runner);
        breakTime = Config.getBitmap(R.drawable.icon_life);

        // towardTime 0 keeps the icon still until setBarPoint gives a target.
        towardTime = 0;
        resetBar();
    }

    /**
     * 画面を更新する
     */
    public void update() {
        invalidate();
    }


    /**
     * 目標時間を設定する
     */
    public void setBarPoint(float towardTime) {
        this.towardTime = towardTime;
        update();
    }

    /**
     * 画像の位置を更新する
     */
    private void updateBarPoint(Canvas canvas) {

        // Runs after the icon is drawn, so each draw shows the position left by the previous one.
        if (towardTime != 0) {

            // With width 1023 px, a 23 px lead and towardTime 100, one step is 10 px; whatSecValue
            // 5 moves both back 50 px, and that draw adds no forward step.
            if (isReturnPoint) {
                // 指定秒数分だけ位置を戻す
                runnerXPoint -= (canvas.getWidth() - firstBackGroundPoint) / towardTime * whatSecValue;
                runnerBackGroundXPoint -= (canvas.getWidth() - firstBackGroundPoint) / towardTime * whatSecValue;
                isReturnPoint = false;

            } else {
                // Both move by the same amount, so the bar end stays 23 dp ahead of the icon.
                runnerXPoint += (canvas.getWidth() - firstBackGroundPoint) / towardTime;
                runnerBackGroundXPoint += (canvas.getWidth() - firstBackGroundPoint) / towardTime;
            }
        }
    }


    /**
     * リスタート時にリセットする
     */
    public void resetBar() {
        // The icon returns to the left edge and the bar end to 23 dp, restoring the lead that
        // updateBarPoint keeps.
        runnerXPoint = Config.convertDpToPx(0f);
        runnerBackGroundXPoint = firstBackGroundPoint;
    }


    /**
     * Together with the setters, lets a caller read and put back both positions; the view keeps no
     * other record of progress.
     */
    public float getRunnerXPoint() {
        return runnerXPoint;
    }

    public float getBackGroundXPoint() {
        return runnerBackGroundXPoint;
    }

    public void setRunnerXPoint(float runnerXPoint) {
        this.runnerXPoint = runnerXPoint;
    }

    public void setBackGroundXPoint(float runnerBackGroundXPoint) {
        this.runnerBackGroundXPoint = runnerBackGroundXPoint;
    }

    /**
     * The step back is taken at the next draw made while isTraining is true; until then, the flag
     * stays set.
     */
    public void setReturnBarPoint(boolean isReturnPoint, int whatSecValue) {
        this.isReturnPoint = isReturnPoint;
        this.whatSecValue = whatSecValue;
        update();
    }

    /**
     * Only the training branch of onDraw moves the positions, so they stay put while this is
     * false.
     */
    public void setTrainingFlag(Boolean isTraining) {
        this.isTraining = isTraining;
    }

    /**
     * 完了時にタイマーバーを完了表示にする
     */
    public void endTraining() {
        // No redraw is requested here; the next onDraw applies the finished positions.
        isFinish = true;
        paintBar.setColor(Config.getColor(R.color.blue));
    }

    /**
     * 画像解放
     */
    public void recycleBitmaps() {
        // onDraw draws both bitmaps, so this belongs after the view's last draw.
        runner.recycle();
        runner = null;
        breakTime.recycle();
        breakTime = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        if (isFinish) {

            // Applied on every draw after endTraining, replacing any movement: the icon sits 23 dp
            // from the right edge and the bar spans the full width.
            runnerXPoint = (canvas.getWidth()) - firstBackGroundPoint;
            runnerBackGroundXPoint = canvas.getWidth();

        }

        // トレーニングフラグにより表示画像を切り替え
        canvas.drawRect(0f, 0,
                canvas.getWidth(),
                canvas.getHeight(), paintDot);

        // Drawn over the dots, up to runnerBackGroundXPoint.
        canvas.drawRect(0f, 0,
                runnerBackGroundXPoint,
                canvas.getHeight(), paintBar);

        if (isTraining) {
            canvas.drawBitmap(runner, runnerXPoint, imageYPoint, paintBm);
            updateBarPoint(canvas);
        } else {
            canvas.drawBitmap(breakTime, runnerXPoint, imageYPoint, paintBm);
        }

    }
}
