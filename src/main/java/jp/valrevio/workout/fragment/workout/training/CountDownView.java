/*
 * Draws an animated countdown dial on a transparent SurfaceView stacked above the window, from its
 * own thread at about 30 frames a second, and plays count sounds as it goes. The surface callbacks
 * own that thread: surfaceCreated makes it, surfaceChanged starts it, and surfaceDestroyed stops
 * it and waits. Each frame, update advances whichever countdown startCountDown or
 * startCountDownBreakTime selected, one count per 31 frames. drawCanvas then paints the dial,
 * whose blue sweep fills over each count, with the digit numCount - 1. CountDownCallback hears of
 * each break-time count, of the 0 showing and of the end, after which stopCountDown returns
 * everything to rest.
 */
package jp.valrevio.workout.fragment.workout.training;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import jp.valrevio.workout.R;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.utils.SoundManager;

public class CountDownView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * Selects the per-frame step in update; STATE_NONE advances nothing.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_COUNTDOWN = 1;
    private static final int STATE_BREAKTIME_COUNTDOWN = 2;
    private static final int STATE_PAUSE_BREAKTIME_COUNTDOWN = 3;

    /**
     * Each value is the count at which that second's sound plays, matched against numCount, or
     * breakTimeNumCount in break time. Since the digit shown is numCount - 1, numCount 4 shows 3
     * and plays the three call.
     */
    private static final int CALL_ZERO_SECOND = 1;
    private static final int CALL_ONE_SECOND = 2;
    private static final int CALL_TWO_SECOND = 3;
    private static final int CALL_THREE_SECOND = 4;
    private static final int CALL_FIVE_SECOND = 5;
    /**
     * A count lasts FPS + 1 frames, as nowFrame runs 0 to 30 before it rolls over.
     */
    private static final int FPS = 30;
    /**
     * Starting numCount, displayed as the digit 5.
     */
    private static final int NUM_COUNT = 6;
    private static final float FILL_ANGLE = 360f;
    private static final float ZERO_ANGLE = 0f;

    private SurfaceHolder surfaceHolder;
    private CountDownCallback callback;
    private SoundManager soundManager;
    private volatile Thread thread;
    private PointF posCenter;
    private PointF posText;
    private RectF arcRect;

    private Paint linePaint;
    private Paint arcPaint;
    private Paint arcCirclePaint;
    private Paint numPaint;

    private String strNum;
    private float outRadius;
    private float inRadius;
    private float angle;

    private boolean runFlg;
    /**
     * While false, drawCanvas only clears the surface, so the dial is hidden.
     */
    private boolean animationFlg;

    private int numCount;
    private int nowFrame;
    /**
     * Break-time seconds left plus one; break time ends when this reaches 0, whatever numCount is.
     */
    private int breakTimeNumCount;
    private int state;


    public interface CountDownCallback {
        void countDownDidFinish();

        void countDownBreakTime();

        void startTraining();
    }


    public CountDownView(Context context) {
        super(context);
        init();
    }

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        soundManager = SoundManager.sharedManager();
        runFlg = true;
        animationFlg = false;
        nowFrame = 0;
        numCount = NUM_COUNT;
        // The digit shown is numCount - 1, here 5.
        strNum = String.valueOf(numCount - 1);

        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(Config.getDimension(R.dimen.line));
        linePaint.setAntiAlias(true);

        arcCirclePaint = new Paint();
        arcCirclePaint.setColor(Config.getColor(R.color.light_gray_translucent));
        arcCirclePaint.setAntiAlias(true);
        arcCirclePaint.setStyle(Paint.Style.FILL);

        arcPaint = new Paint();
        arcPaint.setColor(Config.getColor(R.color.blue_translucent));
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.FILL);

        numPaint = new Paint();
        numPaint.setColor(Color.WHITE);
        numPaint.setTypeface(Config.getItalicZeroTypeFace());
        numPaint.setStyle(Paint.Style.STROKE);
        numPaint.setTextSize(Config.convertDpToPx(80f));
        numPaint.setAntiAlias(true);

        // TRANSPARENT format together with setZOrderOnTop puts the surface above the window, with
        // see-through pixels wherever a frame is cleared.
        surfaceHolder = getHolder();
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        setZOrderOnTop(true);
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Radii use the shorter side, with the rings 3 and 15 dp in, so the band between them is
        // 12 dp wide. arcRect spans the full width and height.
        outRadius = (Math.min(w, h) / 2f) - Config.convertDpToPx(3f);
        inRadius = (Math.min(w, h) / 2f) - Config.convertDpToPx(15f);
        arcRect = new RectF(0f, 0f, w, h);
        arcRect.inset(Config.convertDpToPx(3f), Config.convertDpToPx(3f));
        posCenter = new PointF(w / 2f, h / 2f);
        // posCenter exists from here on, so calcTextPos has effect only after the first layout.
        calcTextPos();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The thread made in surfaceCreated is started here, once the surface has its format and
        // size; a later change of the same surface finds it started already.
        if (thread != null && thread.getState() == Thread.State.NEW) {
            thread.start();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // The thread is only created here; it starts in surfaceChanged.
        thread = new Thread(this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the field ends the run loop at its next check; the current frame still
        // finishes, and is waited for, so nothing draws on the surface once it is gone.
        Thread running = thread;
        thread = null;
        if (running != null) {
            try {
                running.join();
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void run() {

        while (thread != null) {
            long oldTime = System.currentTimeMillis();
            // State advances before drawing, so each frame shows the new count and sweep.
            update();
            Canvas canvas = surfaceHolder.lockCanvas();
            // lockCanvas yields null when the surface is unavailable, and that frame is skipped.
            if (canvas != null) {
                drawCanvas(canvas);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }

            // Sleeps whatever is left of a 33 ms frame (1000 / 30 in integers), at least 1 ms; a
            // frame that took 10 ms sleeps 23.
            long sleepTime = 1000 / FPS - (System.currentTimeMillis() - oldTime);
            if (sleepTime < 1) {
                sleepTime = 1;
            }
            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {


            }

            if (!runFlg) {
                thread = null;
            }
        }
    }


    /**
     * 円の中心点に円の中心合わせた時のテキスト座標を算出する
     */
    private void calcTextPos() {
        if (posCenter != null) {
            float width = numPaint.measureText(strNum);
            Paint.FontMetrics fm = numPaint.getFontMetrics();
            float height = fm.ascent + fm.descent - Config.convertDpToPx(1.5f); // 1.5fはフォントの標準位置を調整するオフセット値
            posText = new PointF();
            posText.x = posCenter.x - (width / 2);
            posText.y = posCenter.y - (height / 2);
        }
    }

    /**
     * 描画されている円をキャンパスから消す
     */
    public void cleanView() {
        // Runs on the caller's thread and clears the surface once; a running render thread
        // repaints at its next frame.
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Break time lasts breakTime counts, tracked by breakTimeNumCount, while numCount restarts at
     * 6 for the dial. Paused mode shows the dial at once. Otherwise it shows at once only when
     * breakTime is 5, with the last-seconds voice when Config.isLocaleJapan() is true, and else
     * stays hidden until breakTimeNumCount comes down to 6. With breakTime below 5 and no pause,
     * breakTimeNumCount starts below 6, so the dial never appears, though the callbacks still
     * fire.
     */
    public void startCountDownBreakTime(CountDownCallback callback, int breakTime, boolean isBreakTimePause) {
        if (isBreakTimePause) {
            state = STATE_PAUSE_BREAKTIME_COUNTDOWN;
            animationFlg = true;
        } else {
            if ((breakTime + 1) == NUM_COUNT) {
                state = STATE_BREAKTIME_COUNTDOWN;
                animationFlg = true;
                if (Config.isLocaleJapan()) {
                    soundManager.playSound(R.raw.voice_last_03_sec);
                }
            } else {
                state = STATE_BREAKTIME_COUNTDOWN;
                animationFlg = false;
            }

        }
        numCount = NUM_COUNT;
        nowFrame = 0;
        this.callback = callback;
        // countDownDidFinish fires when this reaches 1, and startTraining when it reaches 0.
        breakTimeNumCount = breakTime + 1;
    }

    /**
     * Each call restarts from 5 and replaces the callback; the render thread picks this up at its
     * next frame.
     */
    public void startCountDown(CountDownCallback callback) {
        state = STATE_COUNTDOWN;
        this.callback = callback;
        numCount = NUM_COUNT;
        nowFrame = 0;
        strNum = String.valueOf(numCount - 1);
        animationFlg = true;
    }

    public void stopCountDown() {
        // After this, update recomputes strNum as -1, but animationFlg false keeps it undrawn.
        state = STATE_NONE;
        numCount = 0;
        nowFrame = 0;
        strNum = "";
        callback = null;
        animationFlg = false;
    }


    private void playCountDown() {
        // nowFrame goes 1 to 30 and rolls back to 0 on the 31st frame, so one count takes 31
        // frames, about a second.
        if (++nowFrame > FPS) {
            nowFrame = 0;
            numCount--;

            // Plays for the new numCount: 4, 3 and 2 call three, two and one, and 1 sounds the
            // start whistle.
            playCountDownSound();

            // At numCount 1 (showing 0), listeners are told and the dial is hidden. A tick later,
            // startTraining runs and everything resets. callback must be set by then, as it is
            // called here without a check.
            if (numCount == 1) {
                callback.countDownDidFinish();
                animationFlg = false;
            }

            if ((numCount == 0) && (callback != null)) {
                callback.startTraining();
                stopCountDown();
            }
        }
    }

    private void playCountDownSound() {
        switch (numCount) {
            case CALL_ONE_SECOND:
                soundManager.playSound(R.raw.voice_count_1);
                break;
            case CALL_ZERO_SECOND:
                soundManager.playSound(R.raw.whistle_start);
                break;
            case CALL_TWO_SECOND:
                soundManager.playSound(R.raw.voice_count_2);
                break;
            case CALL_THREE_SECOND:
                soundManager.playSound(R.raw.voice_count_3);
            default:
                // do nothing
        }
    }


    /**
     * Both counters drop together. When breakTimeNumCount reaches 6, numCount is put back to 6, so
     * the dial appears showing 5 for the last counts. For breakTime 7, breakTimeNumCount goes 8,
     * 7, then 6 (dial on), down to 1 (shows 0, whistle, countDownDidFinish, dial off), then 0
     * (startTraining).
     */
    private void playBreakTimeCountDown() {
        if (++nowFrame > FPS) {
            nowFrame = 0;
            breakTimeNumCount--;
            numCount--;

            if (breakTimeNumCount == NUM_COUNT) {
                animationFlg = true;
                numCount = NUM_COUNT;
            }
            playBreakTimeCountDownSound();

            if (callback != null) {
                // Sent on every tick, before that tick's finish checks.
                callback.countDownBreakTime();
            }

            if (breakTimeNumCount == 1) {
                callback.countDownDidFinish();
                animationFlg = false;
            }

            if ((breakTimeNumCount == 0) && (callback != null)) {
                callback.startTraining();
                stopCountDown();
            }
        }
    }

    /**
     * Keyed on breakTimeNumCount: 3 and 2 call two and one, and 1 sounds the whistle. 6 plays the
     * last-seconds voice when Config.isLocaleJapan() is true; the digit 3 gets no call here.
     */
    private void playBreakTimeCountDownSound() {

        switch (breakTimeNumCount) {

            case CALL_ONE_SECOND:
                soundManager.playSound(R.raw.voice_count_1);
                break;

            case CALL_ZERO_SECOND:
                soundManager.playSound(R.raw.whistle_start);
                break;

            case CALL_TWO_SECOND:
                soundManager.playSound(R.raw.voice_count_2);
                break;

            case NUM_COUNT:
                if (Config.isLocaleJapan()) {
                    soundManager.playSound(R.raw.voice_last_03_sec);
                }

            default:
                // do nothing
        }
    }

    /**
     * Same tick as break time, but the dial is on from the start and numCount never resets. The
     * digit therefore counts down from 5, while breakTimeNumCount alone decides when
     * countDownDidFinish and startTraining fire.
     */
    private void playPauseBreakTimeCountDown() {

        if (++nowFrame > FPS) {
            nowFrame = 0;
            breakTimeNumCount--;
            numCount--;

            playPauseBreakTimeCountDownSound();

            if (callback != null) {
                callback.countDownBreakTime();
            }

            if (breakTimeNumCount == 1) {
                callback.countDownDidFinish();
                animationFlg = false;
            }

            if ((breakTimeNumCount == 0) && (callback != null)) {
                callback.startTraining();
                stopCountDown();
            }
        }
    }

    /**
     * Unlike the unpaused sounds, 4 calls three and 6 plays no voice.
     */
    private void playPauseBreakTimeCountDownSound() {

        switch (breakTimeNumCount) {
            case CALL_ONE_SECOND:
                soundManager.playSound(R.raw.voice_count_1);
                break;
            case CALL_ZERO_SECOND:
                soundManager.playSound(R.raw.whistle_start);
                break;
            case CALL_TWO_SECOND:
                soundManager.playSound(R.raw.voice_count_2);
                break;
            case CALL_THREE_SECOND:
                soundManager.playSound(R.raw.voice_count_3);
            default:
                // do nothing
        }
    }

    /**
     * Called by the render thread once per frame, before drawing.
     */
    public void update() {

        switch (state) {

            case STATE_COUNTDOWN:
                playCountDown();
                break;

            case STATE_BREAKTIME_COUNTDOWN:
                playBreakTimeCountDown();
                break;

            case STATE_PAUSE_BREAKTIME_COUNTDOWN:
                playPauseBreakTimeCountDown();
            default:
                // do nothing
                break;

        }
        // Recomputed every frame from numCount, so the digit follows whatever the state step left,
        // including after stopCountDown.
        strNum = String.valueOf(numCount - 1);
        calcTextPos();
        // The sweep grows with the frame inside the current count: nowFrame 15 gives 15 / 30 × 360
        // = 180°.
        angle = (nowFrame / (float) FPS) * FILL_ANGLE;

    }

    /**
     * キャンパス描画処理を実装
     *
     * @param canvas Canvasオブジェクト
     */
    private void drawCanvas(Canvas canvas) {

        // The surface keeps its last frame, so each frame starts by clearing to transparent; while
        // animationFlg is false, this clear is all that is drawn.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (animationFlg) {
            canvas.save();
            // Turning the canvas -90° about the centre puts angle 0 at the top. The blue elapsed
            // part then grows clockwise from twelve o'clock, and the gray part fills the rest.
            canvas.rotate(-90, posCenter.x, posCenter.y);
            // 時計回りに弧を表示
            canvas.drawArc(arcRect, ZERO_ANGLE, angle, true, arcPaint);
            canvas.drawArc(arcRect, angle, FILL_ANGLE - angle, true, arcCirclePaint);
            canvas.restore();

            // 境界円及びドメイン境界を描画
            canvas.drawCircle(posCenter.x, posCenter.y, outRadius, linePaint);
            canvas.drawCircle(posCenter.x, posCenter.y, inRadius, linePaint);
            // A vertical and a horizontal line through the centre split the dial into quarters.
            canvas.drawLine(arcRect.centerX(), arcRect.top, arcRect.centerX(), arcRect.bottom, linePaint);
            canvas.drawLine(arcRect.left, arcRect.centerY(), arcRect.right, arcRect.centerY(), linePaint);

            // 数字を描画
            canvas.drawText(strNum, posText.x, posText.y, numPaint);
        }

    }
}
