/*
 * Draws a ripple: a fixed central circle plus rings that start at the same size, grow toward half
 * the view's larger side and fade out, optionally recoloured by a tint image. startAnimation runs
 * an endlessly repeating ValueAnimator whose callback steps every ring, adds new rings at an
 * interval and invalidates, while onDraw paints the rings and drops transparent ones. The flag
 * starting is shared by both: stopAnimation only clears it, and the next tick cancels the animator
 * and empties the list.
 */
package com.solrorel.vshow.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.solrorel.vshow.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 自定义扩散动画
 * **/
public class CircularWaveView extends View {
    private RectF layerRect;
    private Paint paint;
    private List<CircularWave> circularWaves = new ArrayList<>();
    private float startingCircularScale;
    private int startingAlpha;
    private long duration;
    private int circleCount;
    private float scaleStep;
    private int alphaStep;
    private long lastAddCircularWave;
    private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    private int paintColor = Color.BLACK;
    private Bitmap tintBitmap;
    private Rect tintBitmapRect = new Rect();
    private boolean starting;
    private ValueAnimator animator;

    public CircularWaveView(Context context) {
        this(context, null);
    }

    public CircularWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Styleable values are read by index (3 start scale, 2 start alpha, 0 duration, 1 ring count,
     * 4 tint) with the shown fallbacks; without attributes the same defaults apply and no tint is
     * set.
     */
    public CircularWaveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularWaveView);
            setStartingCircularScale(a.getFloat(3, 0.43f));
            setStartingAlpha(a.getInt(2, 0xFF));
            setDuration(a.getInt(0, 320));
            setCircleCount(a.getInt(1, 3));
            setTintDrawable(a.getDrawable(4));
            a.recycle();
        } else {
            setStartingAlpha(0xFF);
            setStartingCircularScale(0.43F);
            setDuration(320);
            setCircleCount(3);
        }
        layerRect = new RectF();
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layerRect.set(0, 0, w, h);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detach nulls the animator but leaves starting set, so a view that was running, or was
        // started before being attached, resumes here.
        if (starting && animator == null) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    public void startAnimation() {
        starting = true;
        if (this.animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        // -1 is ValueAnimator.INFINITE; rings step once per callback, not per elapsed time.
        animator.setRepeatCount(-1);
        animator.addUpdateListener(animation -> {
            for (CircularWave circularWave : this.circularWaves) {
                circularWave.scale = circularWave.scale + scaleStep;
                circularWave.alpha = circularWave.alpha - alphaStep;
                // The clamps hold alpha at exactly zero so onDraw's equality test removes the
                // ring, and cap the radius at maxRadius.
                if (circularWave.alpha < 0) {
                    circularWave.alpha = 0;
                }
                if (circularWave.scale > 1) {
                    circularWave.scale = 1;
                }
            }
            // A ring is added once duration / circleCount * 2 ms have passed, dividing first: 320
            // / 3 = 106, times 2 gives 212 ms. lastAddCircularWave starts at 0, so the first tick
            // adds a ring at once; a circleCount of 0 throws ArithmeticException.
            long now = System.currentTimeMillis();
            //添加扩散圆圈
            if (starting &&
                    (now - lastAddCircularWave) >= (duration / circleCount * 2)) {
                circularWaves.add(new CircularWave(startingAlpha, startingCircularScale));
                lastAddCircularWave = now;
            }
            //停止，删除所有圆圈
            if (!starting) {
                // Cancelling inside its own callback ends the loop, and nulling the animator lets
                // a later startAnimation build a new one; the final invalidate then draws only the
                // central circle.
                animator.cancel();
                animator = null;
                circularWaves.clear();
            }
            invalidate();
        });
        animator.start();
    }

    public void stopAnimation() {
        starting = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The offscreen layer confines the SRC_IN tint to the circles drawn in it, so the bitmap
        // shows only where circles cover.
        canvas.saveLayer(layerRect, paint, Canvas.ALL_SAVE_FLAG);
        float cx = getWidth();
        float cy = getHeight();
        float maxRadius = Math.max(cx, cy) / 2f;
        paint.setColor(paintColor);
        //绘制所有扩散圆圈，并删除透明圈
        for (Iterator<CircularWave> iterator = circularWaves.iterator();
             iterator.hasNext(); ) {
            CircularWave circularWave = iterator.next();
            // setColor also resets the alpha, so each ring's alpha is set after it;
            // iterator.remove drops a ring drawn at alpha 0 without breaking the loop.
            paint.setAlpha(circularWave.alpha);
            canvas.drawCircle(cx / 2f, cy / 2f, maxRadius * circularWave.scale, paint);
            if (circularWave.alpha == 0) {
                iterator.remove();
            }
        }
        paint.setAlpha(0XFF);
        //绘制初始圆
        canvas.drawCircle(cx / 2f, cy / 2f, startingCircularScale * maxRadius, paint);
        if(tintBitmap != null) {
            paint.setXfermode(xfermode);
            canvas.drawBitmap(tintBitmap, tintBitmapRect, layerRect, paint);
        }
        paint.setXfermode(null);
        canvas.restore();
    }

    //设置扩散圆圈颜色
    public void setWaveColor(int color) {
        this.paintColor = color;
    }

    public int getWaveColor() {
        return paintColor;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        updateStep();
    }

    public long getDuration() {
        return duration;
    }

    public void setCircleCount(int circleCount) {
        this.circleCount = circleCount;
        updateStep();
    }

    public void setTintDrawable(@DrawableRes int id) {
        setTintDrawable(ContextCompat.getDrawable(getContext(), id));
    }

    //设置中心带颜色的drawable
    public void setTintDrawable(Drawable drawable) {
        if (drawable != null) {
            // The drawable is rendered once at its intrinsic size into a bitmap; that size must be
            // positive, since createBitmap rejects zero or negative dimensions.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            tintBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            tintBitmapRect.set(0, 0, tintBitmap.getWidth(), tintBitmap.getHeight());
            Canvas canvas = new Canvas(tintBitmap);
            drawable.draw(canvas);
        } else {
            tintBitmap = null;
            tintBitmapRect.set(0, 0, 0, 0);
        }
    }

    //设置初始圈大小百分比，值在（0，1）范围之内
    public void setStartingCircularScale(float startingCircularScale) {
        this.startingCircularScale = startingCircularScale;
    }

    //设置初始透明度
    public void setStartingAlpha(int startingAlpha) {
        this.startingAlpha = startingAlpha;
    }

    private void updateStep() {
        // Each frame counts as 16 ms. With 320 ms: 20 frames, alphaStep = 100 / 20 = 5, scaleStep
        // = 0.2857 / 20 ≈ 0.0143, so a ring from alpha 255 lasts 51 ticks and its scale reaches 1
        // from 0.43 after about 40. Above 1600 ms the step rounds down to 0 and is raised to 1 so
        // rings still fade.
        float totalFrameCount = duration / 16f;
        alphaStep = (int) (100f / totalFrameCount);
        if (alphaStep == 0) {
            alphaStep = 1;
        }
        scaleStep = 0.2857f / totalFrameCount;
    }

    /**
     * Holds the scale and alpha of the circle, for the circles animations.
     */
    private static class CircularWave {

        /**
         * alpha is 0 to 255 for Paint.setAlpha; scale is a fraction of maxRadius that the update
         * callback keeps at most 1.
         */
        int alpha;
        float scale;

        CircularWave(int alpha, float scale) {
            this.alpha = alpha;
            this.scale = scale;
        }
    }
}
