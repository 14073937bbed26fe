/*
 * Animates a point total as coins stacking into three piles on a transparent surface drawn above
 * other views, then drops a line of text showing the points to the vertical centre. setPoint fixes
 * the text and coin count, the surface callbacks lay out the positions and start a drawing thread,
 * and startAnimation moves a frame-by-frame state machine out of its waiting state. The thread
 * runs update then drawCanvas about thirty times a second until the finish state ends its loop.
 * Fields such as state, nowCoin and strPos are read and written by both that thread and the
 * calling thread.
 */
package jp.valrevio.workout.fragment.workout.finish;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import jp.valrevio.workout.R;
import jp.valrevio.workout.config.Config;

public class CoinView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private Paint coinPaint;
    private Paint strPaint;

    private SurfaceHolder surfaceHolder;
    private volatile Thread thread;
    /**
     * Holds one of the STATE_ values; update advances COIN → INTERVAL → TEXT → FINISH, and only
     * startAnimation leaves STATE_WAIT.
     */
    private int state;
    /**
     * Counts frames within the current state or speed cycle; changeState resets it to 0.
     */
    private int nowFrame;
    private int coinSpeed;
    /**
     * Coins shown so far, capped at maxCoin by update.
     */
    private int nowCoin;
    private int maxCoin;
    /**
     * Cleared by update in the finish state; run then ends its loop after posting that frame.
     */
    private boolean runFlg;

    private PointF firstCoinPos;
    private PointF secondCoinPos;
    private PointF thirdCoinPos;
    private PointF strPos;
    /**
     * Each coin in a pile is drawn coinOffset pixels above the one below it; strOffset is how far
     * the text drops per frame.
     */
    private float coinOffset;
    private float strOffset;
    private float strY;

    private Bitmap coin;
    private String strPoint;

    private static final int FPS = 30;

    private static final int STATE_WAIT = 1;
    private static final int STATE_COIN = 2;
    private static final int STATE_INTERVAL = 3;
    private static final int STATE_TEXT = 4;
    private static final int STATE_FINISH = 5;

    private static final float INTERVAL_SEC = 0.3f;
    /**
     * (int)(30 × 0.3) = 9, so the interval state switches when nowFrame reaches 10, ten frames or
     * about a third of a second.
     */
    private static final int NUM_FRAME_INTERVAL = (int) Math.abs(FPS * INTERVAL_SEC);

    private static final int SPEED_FAST = 1;
    private static final int SPEED_NORMAL = 2;
    private static final int SPEED_SLOW = 3;

    /**
     * Coin indexes 0–20 go in the first pile, 21–43 in the second and 44 onward in the third;
     * setPoint uses the same values to pick the speed.
     */
    private static final int NUM_COIN_SECOND = 21;
    private static final int NUM_COIN_THIRD = 44;

    public CoinView(Context context) {
        super(context);
        init();
    }

    public CoinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        firstCoinPos = new PointF();
        secondCoinPos = new PointF();
        thirdCoinPos = new PointF();
        strPos = new PointF();

        state = STATE_WAIT;
        nowFrame = 0;
        coinSpeed = SPEED_SLOW;
        nowCoin = 0;
        runFlg = true;

        coinPaint = new Paint();
        coinPaint.setAntiAlias(true);

        strPaint = new Paint();
        strPaint.setColor(Config.getColor(R.color.red));
        strPaint.setTypeface(Config.getItalicZeroTypeFace());
        if (Config.isLocaleJapan()) {
            strPaint.setTextSize(Config.getDimension(R.dimen.text_size_large));
        } else {
            strPaint.setTextSize(Config.getDimension(R.dimen.text_size_medium));
        }
        strPaint.setAntiAlias(true);


        coin = Config.getBitmap(R.drawable.coin_01);
        coinOffset = Config.convertDpToPx(4);
        strOffset = Config.convertDpToPx(4);

        surfaceHolder = getHolder();
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        setZOrderOnTop(true);
        surfaceHolder.addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // coinDrawOffset is the y that puts a coin's bottom on the view's bottom edge; each pile's
        // base sits a fixed number of dp above it, with the second pile half a coin left of the
        // first and the third half a coin right.
        float coinDrawOffset = height - coin.getHeight();
        firstCoinPos.set((width - coin.getWidth()) / 2f + Config.convertDpToPx(4), coinDrawOffset - Config.convertDpToPx(25));
        secondCoinPos.set(firstCoinPos.x - coin.getWidth() / 2f - Config.convertDpToPx(2), coinDrawOffset - Config.convertDpToPx(45));
        thirdCoinPos.set(firstCoinPos.x + coin.getWidth() / 2f + Config.convertDpToPx(4), coinDrawOffset - Config.convertDpToPx(55));
        // strPoint is measured here, so setPoint has to run before the surface is laid out.
        float strWidth = strPaint.measureText(strPoint);
        Paint.FontMetrics fontMetrics = strPaint.getFontMetrics();
        // ascent is negative, so with ascent -30 and descent 8 the sum is -22: the text starts
        // with its baseline 22 px above the top edge, and for a 200 px view strY is 111, where
        // update stops the drop.
        float strHeight = fontMetrics.ascent + fontMetrics.descent;
        strY = (height - strHeight) / 2f;
        strPos.set((width - strWidth) / 2f, strHeight);
        // The thread is created in surfaceCreated and started here, once the positions it draws
        // from are set; a later change of the same surface finds it started already.
        if (thread != null && thread.getState() == Thread.State.NEW) {
            thread.start();
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        thread = new Thread(this);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the field ends the loop in run after its current frame, which is waited for, so
        // nothing draws on the surface once it is gone.
        Thread running = thread;
        thread = null;
        if (running != null) {
            try {
                running.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public void setPoint(int point) {
        strPoint = String.format(Config.getString(R.string.finish_get_point), point);
        // One coin per three points, rounded up: 100 points give 34 coins and SPEED_NORMAL; below
        // 21 coins the SPEED_SLOW set by init stays. 0 points give 0 coins, and the coin state
        // ends on its first frame.
        maxCoin = (int) Math.ceil(point / 3f);
        if (maxCoin >= NUM_COIN_THIRD) {
            coinSpeed = SPEED_FAST;
        } else if (maxCoin >= NUM_COIN_SECOND) {
            coinSpeed = SPEED_NORMAL;
        }
    }

    public void run() {
        while (thread != null) {
            long oldTime = System.currentTimeMillis();
            update();
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                drawCanvas(canvas);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
            // Each frame aims at 1000 / 30 = 33 ms, minus the time update and drawing took; the
            // sleep is at least 1 ms even when a frame runs late.
            long sleepTime = 1000 / FPS - (System.currentTimeMillis() - oldTime);
            if (sleepTime < 1) sleepTime = 1;
            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {
            }
            // runFlg is checked only after drawing, so the finish frame, with the text in place,
            // is the last one posted and stays on the surface.
            if (!runFlg) {
                thread = null;
            }
        }
    }


    /**
     * Only sets the state; the drawing thread acts on it at its next update, or from its first
     * frame if it has not started yet.
     */
    public void startAnimation() {
        changeState(STATE_COIN);
    }

    public void cleanView() {
        Canvas canvas = surfaceHolder.lockCanvas();
        // As in run, lockCanvas returns null while the surface is not ready: nothing to clear then.
        if (canvas == null) return;
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        surfaceHolder.unlockCanvasAndPost(canvas);
    }

    private void update() {
        switch (state) {
            case STATE_WAIT:
                break;
            case STATE_COIN:
                // SLOW adds one coin every second frame, NORMAL one each frame, and FAST
                // alternates +1 and +2, three coins per two frames: 50 coins take 34 frames at
                // FAST.
                switch (coinSpeed) {
                    case SPEED_FAST:
                        nowFrame++;
                        if (nowFrame == 1) {
                            nowCoin++;
                        } else {
                            nowFrame = 0;
                            nowCoin += 2;
                        }
                        break;
                    case SPEED_NORMAL:
                        nowCoin++;
                        break;
                    case SPEED_SLOW:
                        nowFrame++;
                        if (nowFrame >= 2) {
                            nowFrame = 0;
                            nowCoin++;
                        }
                        break;
                }
                // FAST can step one past maxCoin, so the count is clamped before the interval
                // starts.
                if (nowCoin >= maxCoin) {
                    nowCoin = maxCoin;
                    changeState(STATE_INTERVAL);
                }
                break;
            case STATE_INTERVAL:
                nowFrame++;
                if (nowFrame > NUM_FRAME_INTERVAL) {
                    changeState(STATE_TEXT);
                }
                break;
            case STATE_TEXT:
                // The text moves down strOffset per frame until its baseline reaches strY; the
                // last step can pass strY by up to strOffset.
                strPos.y += strOffset;
                if (strPos.y >= strY) {
                    changeState(STATE_FINISH);
                }
                break;
            case STATE_FINISH:
                runFlg = false;
                break;
        }
    }

    private void changeState(int state) {
        nowFrame = 0;
        this.state = state;
    }

    private void drawCanvas(Canvas canvas) {
        // Clears the whole surface to transparent so earlier frames do not show through; in the
        // waiting state nothing else is drawn.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (state == STATE_WAIT) return;
        if (nowCoin >= NUM_COIN_THIRD) {
            // Third pile: indexes 44 up to nowCoin - 1, index 44 at the pile's base.
            for (int i = NUM_COIN_THIRD; i < nowCoin; i++) {
                int index = i - NUM_COIN_THIRD;
                canvas.drawBitmap(coin, thirdCoinPos.x, thirdCoinPos.y
                        - coinOffset * index, coinPaint);
            }
        }
        if (nowCoin >= NUM_COIN_SECOND) {
            int end;
            // The second pile stops below index 44, where the third pile takes over.
            if (nowCoin > NUM_COIN_THIRD) {
                end = NUM_COIN_THIRD;
            } else {
                end = nowCoin;
            }
            for (int i = NUM_COIN_SECOND; i < end; i++) {
                int index = i - NUM_COIN_SECOND;
                canvas.drawBitmap(coin, secondCoinPos.x, secondCoinPos.y
                        - coinOffset * index, coinPaint);
            }
        }
        int end;
        // The first pile holds at most 21 coins, indexes 0–20.
        if (nowCoin > NUM_COIN_SECOND) {
            end = NUM_COIN_SECOND;
        } else {
            end = nowCoin;
        }
        for (int i = 0; i < end; i++) {
            canvas.drawBitmap(coin, firstCoinPos.x, firstCoinPos.y - coinOffset * i,
                    coinPaint);
        }
        // The text appears only after the interval, once its drop has begun.
        if (state == STATE_TEXT || state == STATE_FINISH) {
            canvas.drawText(strPoint, strPos.x, strPos.y, strPaint);
        }
    }
}
