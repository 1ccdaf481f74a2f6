/*
 * Draws a dial whose values run across the upper half of a circle, using coloured bands, labelled
 * major ticks, shorter minor ticks and a needle. The setters store a value and call invalidate, so
 * the next onDraw picks it up. setSpeed does not set the needle directly: it starts a
 * ValueAnimator whose updates write speed and redraw on every frame. All drawing turns values into
 * positions through angleOf and pointAt, so ranges, ticks and needle scale together whenever
 * maxSpeed changes.
 */
package solvano.novinav.helpers.leanAngle;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Half-circle dial from 0 to the max speed with coloured ranges, major and minor ticks and a
 * needle. Used as the lean-angle meter: the "speed" is the angle shown.
 */
public class leanAngleGauge extends View {

    /**
     * Must be above zero, because angleOf divides by it and the tick loop uses it as its bound.
     */
    private double maxSpeed = 100;
    /**
     * Changed only by the animator, so between frames it holds a value partway between the old
     * value and the target.
     */
    private double speed = 0;
    /**
     * Must be above zero, because the tick loop in onDraw only ends once it steps past maxSpeed.
     */
    private double majorTickStep = 10;
    /**
     * Number of ticks between two majors: 1 puts one halfway, 3 puts them at quarters.
     */
    private int minorTicks = 1;
    /**
     * Ranges are only ever added and are drawn in the order they were added, so a later range
     * covers an earlier one where they overlap.
     */
    private final List<ColoredRange> ranges = new ArrayList<>();

    /**
     * Kept so that a new setSpeed can cancel the running animation before starting its own.
     */
    private ValueAnimator animator;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    /**
     * Begin and end are in dial units, not degrees, so a later setMaxSpeed rescales the bands.
     */
    private static class ColoredRange {
        final double begin;
        final double end;
        final int color;

        ColoredRange(double begin, double end, int color){
            this.begin = begin;
            this.end = end;
            this.color = color;
        }
    }

    public leanAngleGauge(Context context){
        this(context, null);
    }

    public leanAngleGauge(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public leanAngleGauge(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        // Only colours and styles are set here, since every width and text size depends on the
        // radius and is set in onDraw.
        arcPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setColor(Color.DKGRAY);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        needlePaint.setColor(Color.BLACK);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMaxSpeed(double maxSpeed){
        this.maxSpeed = maxSpeed;
        invalidate();
    }

    public void addColoredRange(double begin, double end, int color){
        ranges.add(new ColoredRange(begin, end, color));
        invalidate();
    }

    public void setMajorTickStep(double majorTickStep){
        this.majorTickStep = majorTickStep;
        invalidate();
    }

    public void setMinorTicks(int minorTicks){
        this.minorTicks = minorTicks;
        invalidate();
    }

    /**
     * Moves the needle to the value (kept within 0..max), animated over durationMs after delayMs.
     */
    public void setSpeed(double value, long durationMs, long delayMs){
        // With max 100, a value of 130 becomes 100 and a value of -5 becomes 0.
        double target = Math.max(0, Math.min(maxSpeed, value));
        if(animator != null){
            // cancel leaves speed at its last animated value, and the new animation starts from
            // there, so the needle never jumps.
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat((float) speed, (float) target);
        animator.setDuration(durationMs);
        // During the delay, speed keeps its old value.
        animator.setStartDelay(delayMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                speed = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * The needle's current value, rounded.
     */
    public int currentAngle(){
        // This is the animated value, so mid-animation it lies between the old value and the
        // target, and 12.5 rounds to 13.
        return (int) Math.round(speed);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // The half circle needs a width of 2r and a height of r, so a 400×300 view gives min(200,
        // 300) × 0.85 = 170.
        float radius = Math.min(getWidth() / 2f, getHeight()) * 0.85f;
        // Before layout the size is 0, and nothing is drawn.
        if(radius <= 0){
            return;
        }
        float cx = getWidth() / 2f;
        // Centres the half disc vertically: with a height of 300 and r 170, cy is 235, which
        // leaves 65 above the arc and 65 below the centre.
        float cy = (getHeight() + radius) / 2f;
        float band = radius * 0.12f;

        // coloured ranges along the half circle, 0 on the left and max on the right
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        arcPaint.setStrokeWidth(band);
        for(ColoredRange range : ranges){
            arcPaint.setColor(range.color);
            // The sweep is the difference of the two angles, so with max 100 a range from 60 to
            // 100 starts at 288° and sweeps 72°.
            canvas.drawArc(oval, angleOf(range.begin), angleOf(range.end) - angleOf(range.begin), false, arcPaint);
        }

        // major ticks with labels, minor ticks between them
        float outer = radius + band / 2;
        tickPaint.setStrokeWidth(radius * 0.02f);
        textPaint.setTextSize(radius * 0.14f);
        // With max 100 and step 10 this draws 11 majors, from 0 to 100; a max that is not a
        // multiple of the step gets no tick at its end.
        for(double v = 0; v <= maxSpeed; v += majorTickStep){
            // Major ticks run inward to 0.8r, while minor ticks stop at 0.9r and so are shorter.
            drawTick(canvas, cx, cy, v, outer, radius * 0.8f);
            float[] label = pointAt(cx, cy, v, radius * 0.65f);
            // Labels are rounded, so with a step of 2.5 the second label reads 3.
            canvas.drawText(Long.toString(Math.round(v)), label[0], label[1], textPaint);
            for(int i = 1; i <= minorTicks; i++){
                // With step 10 and 3 minors, they fall at v + 2.5, v + 5 and v + 7.5.
                double minor = v + i * majorTickStep / (minorTicks + 1);
                // Keeps the minors that follow the last major off the dial.
                if(minor < maxSpeed){
                    drawTick(canvas, cx, cy, minor, outer, radius * 0.9f);
                }
            }
        }

        // needle at the current value
        needlePaint.setStrokeWidth(radius * 0.04f);
        float[] tip = pointAt(cx, cy, speed, radius * 0.9f);
        canvas.drawLine(cx, cy, tip[0], tip[1], needlePaint);
        canvas.drawCircle(cx, cy, radius * 0.06f, needlePaint);
    }

    private void drawTick(Canvas canvas, float cx, float cy, double value, float from, float to){
        float[] a = pointAt(cx, cy, value, from);
        float[] b = pointAt(cx, cy, value, to);
        canvas.drawLine(a[0], a[1], b[0], b[1], tickPaint);
    }

    /** Canvas angle in degrees of a value: 180 (left) for 0 to 360 (right) for max. */
    private float angleOf(double value){
        // Half of max gives 270°, which points straight up because the canvas y axis grows
        // downward.
        return (float) (180 + 180 * value / maxSpeed);
    }

    private float[] pointAt(float cx, float cy, double value, float distance){
        double rad = Math.toRadians(angleOf(value));
        // The sine is at most 0 from 180° to 360°, so every point lies on or above cy.
        return new float[]{(float) (cx + distance * Math.cos(rad)), (float) (cy + distance * Math.sin(rad))};
    }
}
