/*
 * Draws a ring split into equal sectors, one more than the count given to setMaxSet. The sectors
 * up to the current set are filled clockwise from the top, and the current set number (nowSet + 1)
 * sits in the middle. onSizeChanged derives all geometry from the view size and that count, and
 * onDraw paints nothing until it has run once. setMaxSet, incrementSet and resetCircle change the
 * counts, recompute the centred text and request a redraw. setMaxSet also rebuilds the geometry
 * when a size is already known.
 */
package jp.valrevio.workout.fragment.workout.training;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import jp.valrevio.workout.R;
import jp.valrevio.workout.config.Config;

public class CircleView extends View {

    private PointF posCenter;  // 円の中心位置
    private PointF[] lineEndPos; // 円の境界上の位置
    private PointF posText;  // 数字の描画位置
    private float outRadius; // 外側の円の半径
    private float innerRadius; // 内側の円の半径
    private float startAngle; // アークの開始角度
    private float oneSector; // セクタ１つの開き角度
    private Paint numPaint;
    private Paint outCirclePaint;
    private Paint innerCirclePaint;
    private Paint arcPaint;
    private Paint separatorPaint;
    private String strNum;
    private RectF arcRect;

    private int numSet; // 外部指定のセット数
    private int nowSet; // 現在のセット数

    /**
     * Guards onDraw, since posCenter, arcRect, lineEndPos and posText stay null until the first
     * onSizeChanged.
     */
    private boolean didSizeChanged; // オブジェクトサイズ変更完了フラグ


    public CircleView(Context context) {
        super(context);
        init();
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    /**
     * メンバ変数の初期化
     */
    public void init() {
        didSizeChanged = false;
        numSet = 0;
        nowSet = 0;

        outCirclePaint = new Paint();
        outCirclePaint.setColor(Config.getColor(R.color.red));
        outCirclePaint.setStyle(Paint.Style.STROKE);
        outCirclePaint.setStrokeWidth(Config.getDimension(R.dimen.line));
        outCirclePaint.setAntiAlias(true);

        arcPaint = new Paint();
        arcPaint.setColor(Config.getColor(R.color.red));
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.FILL);

        innerCirclePaint = new Paint();
        innerCirclePaint.setColor(Color.WHITE);
        innerCirclePaint.setStyle(Paint.Style.FILL);
        innerCirclePaint.setAntiAlias(true);

        separatorPaint = new Paint();
        separatorPaint.setColor(Color.WHITE);
        separatorPaint.setStyle(Paint.Style.STROKE);
        separatorPaint.setStrokeWidth(Config.getDimension(R.dimen.line));
        separatorPaint.setAntiAlias(true);

        numPaint = new Paint();
        numPaint.setColor(Config.getColor(R.color.red));
        numPaint.setTypeface(Config.getZeroTypeFace());
        numPaint.setStyle(Paint.Style.STROKE);
        // Size is in pixels, not dp; STROKE draws the digits as outlines.
        numPaint.setTextSize(20f);
        numPaint.setAntiAlias(true);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // 円オブジェクトの各パラメータ算出
        posCenter = new PointF(w / 2f, h / 2f);
        // Using the shorter side keeps the circle inside the view. For example, 300x200 gives dia
        // 200, and arcRect is shifted 50 to the right; 200x300 shifts it 50 down.
        float dia = Math.min(w, h); // 小さい方のサイズを判断し、円パラメータを算出する
        // Both radii and the 3 dp inset of arcRect come from half the short side. The outline sits
        // on the arc's edge, and the white inner disc leaves a filled band about 9 dp wide.
        outRadius = (dia / 2f) - Config.convertDpToPx(3f);
        innerRadius = (dia / 2f) - Config.convertDpToPx(12f);
        // Canvas angles run clockwise from the right, so 270° is twelve o'clock, where the fill
        // starts.
        startAngle = 270f;
        arcRect = new RectF(0f, 0f, dia, dia);
        arcRect.offset((w - dia) / 2f, (h - dia) / 2f);
        arcRect.inset(Config.convertDpToPx(3f), Config.convertDpToPx(3f));

        // Sector angle and line end points are computed here, from numSet as it is now; a
        // setMaxSet after layout computes them again. For example, numSet 3 gives 4 sectors of
        // 90°, and numSet 0 gives one sector of 360°.
        oneSector = 360f / (numSet + 1); // 現時点でのセクタの開き角度
        lineEndPos = new PointF[numSet + 1];

        // 円の境界上へドメイン境界ラインの端点座標を算出する
        float lineRad = outRadius - separatorPaint.getStrokeWidth();
        // Separators stop one stroke width inside the outline. Because x comes from sin and y from
        // minus cos, angle 0 points up and grows clockwise, matching the arc. With 4 sectors, i =
        // 1 gives 90°, a point straight right of centre.
        for (int i = 0; i <= numSet; i++) {
            float angle = Config.convertToRadians(oneSector * i);
            float x = (float) (posCenter.x + lineRad * Math.sin(angle));
            float y = (float) (posCenter.y - lineRad * Math.cos(angle));
            lineEndPos[i] = new PointF(x, y);
        }
        // Runs after posCenter is set, since calcTextPos does nothing while it is null.
        calcTextPos();

        didSizeChanged = true;
    }

    /**
     * 描画処理のメインメソッド
     *
     * @param canvas キャンパスオブジェクト
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (didSizeChanged) {
            // 外側の境界円及び、着色部を描画
            canvas.drawCircle(posCenter.x, posCenter.y, outRadius, outCirclePaint);
            // Sweeps nowSet + 1 sectors; numSet 3 with nowSet 1 gives 2 × 90° = 180°, the right
            // half.
            canvas.drawArc(arcRect, startAngle, oneSector * (nowSet + 1), true, arcPaint);

            // 開始位置の境界線は全セット完了時のみ描画する
            for (int i = 0; i <= nowSet; i++) {
                if (i != 0 || nowSet == numSet) {
                    // The white inner disc drawn next covers the central part of each line, so
                    // only the band shows them.
                    canvas.drawLine(posCenter.x, posCenter.y, lineEndPos[i].x, lineEndPos[i].y, separatorPaint);
                }
            }

            // 内側の塗りつぶし円を描画
            canvas.drawCircle(posCenter.x, posCenter.y, innerRadius, innerCirclePaint);

            // 数字を描画
            canvas.drawText(strNum, posText.x, posText.y, numPaint);
        }
    }


    /**
     * セット数を外部パラメータとして受け取る
     *
     * @param numSet セット数
     */
    public void setMaxSet(int numSet) {
        // Once laid out, the sector geometry is computed again for the new count and redrawn.
        this.numSet = numSet;
        // A new count restarts progress at the first set.
        nowSet = 0;
        calcTextPos();
        if (didSizeChanged) {
            // Passing the current size as both new and old reruns the geometry for the new numSet.
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
            invalidate();
        }
    }


    /**
     * セット数の進行を通知する
     */
    public void incrementSet() {
        // The redraw shows one more filled sector and the number nowSet + 1.
        nowSet++;
        calcTextPos();
        invalidate();
    }


    /**
     * カウントをリセットする
     */
    public void resetCircle() {
        nowSet = 0;
        calcTextPos();
        invalidate();
    }


    /**
     * 円の中心点に円の中心合わせた時のテキスト座標を算出する
     */
    private void calcTextPos() {
        // Before the first layout, this leaves strNum and posText null; onSizeChanged calls it
        // again once posCenter exists.
        if (posCenter != null) {
            strNum = Integer.toString(nowSet + 1);
            float width = numPaint.measureText(strNum);
            Paint.FontMetrics fm = numPaint.getFontMetrics();
            // ascent is negative, so subtracting half of ascent + descent moves the baseline down
            // until the glyphs sit centred on posCenter. With ascent -15 and descent 5, the
            // baseline lands 5 px plus half the offset below centre.
            float height = fm.ascent + fm.descent - Config.convertDpToPx(1.5f); // 1.5fはフォントの標準位置を調整するオフセット値
            posText = new PointF();
            posText.x = posCenter.x - (width / 2);
            posText.y = posCenter.y - (height / 2);
        }
    }
}
