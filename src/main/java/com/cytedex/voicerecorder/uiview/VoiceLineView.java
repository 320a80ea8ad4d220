/*
 * Draws an animated audio level indicator: a horizontal center line plus either a stack of
 * phase-shifted sine waves or a stream of bars scrolling right, chosen from XML attributes.
 * setVolume raises targetHeight and sets isRising. Each animation step grows waveHeight toward
 * that target, then lets it decay back to a floor of 10. While running is true, onDraw draws a
 * frame and schedules the next one through postRedraw. startAnimation starts this loop, and
 * stopAnimation ends it at the next frame.
 */
package com.cytedex.voicerecorder.uiview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cytedex.voicerecorder.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VoiceLineView extends View {

    private final int styleWave = 0;
    private final int styleBar = 1;
    /**
     * Either styleWave or styleBar; it decides which attributes initAttrs reads and which drawing
     * path onDraw takes.
     */
    private int drawMode;
    private int lineColor = Color.BLACK;
    private int waveColor = Color.BLACK;
    private float lineThickness = 4;
    private Paint linePaint;
    private AtomicBoolean running = new AtomicBoolean(false);
    private int lineCount = 4;
    private float maxVolume = 100f;
    /**
     * Phase in radians, advanced by 1.5 per wave tick, which shifts the waves sideways.
     */
    private float phase = 0;
    private boolean isRising = false;
    private float amplitude = 1.0f;
    private Paint wavePaint;
    /**
     * Current animated height; 10 is the resting floor and, in bar mode, the value at which bars
     * get no extra height.
     */
    private float waveHeight = 10;
    private int stepSize = 1;
    private float targetHeight = 1.0f;
    /**
     * Created only in wave mode, so drawWaves must not run in bar mode.
     */
    private List<Path> wavePaths;
    /**
     * Grows by 6 on each bar frame; bars keep their creation coordinates and move right through
     * the canvas translation by this offset.
     */
    private long scrollOffset = 50;
    private float barWidth = 25f;
    private float barGap = 5f;
    private float barHeight = 4;
    private List<Rect> barRects;
    private long lastUpdateTime = 0;
    private int updateInterval = 90;

    private void drawBaseLine(Canvas canvas) {
        if (linePaint == null) {
            linePaint = new Paint();
            linePaint.setColor(lineColor);
            linePaint.setAntiAlias(true);
        }
        canvas.save();

        canvas.drawRect(0, getHeight() / 2 - lineThickness / 2.0f, getWidth(), getHeight() / 2 + lineThickness / 2.0f,
                linePaint);
        canvas.restore();
    }

    private void drawWaves(Canvas canvas) {
        updateAmplitude();
        if (wavePaint == null) {
            wavePaint = new Paint();
            wavePaint.setColor(waveColor);
            wavePaint.setAntiAlias(true);
            wavePaint.setStyle(Paint.Style.STROKE);
            wavePaint.setStrokeWidth(2.0f);
        }
        canvas.save();
        int centerY = getHeight() / 2;
        for (int i = 0; i < this.wavePaths.size(); ++i) {
            this.wavePaths.get(i).reset();
            this.wavePaths.get(i).moveTo(getWidth(), getHeight() / 2);
        }

        for (float xPos = getWidth() - 1; xPos >= 0; xPos -= this.stepSize) {
            // Parabolic envelope 4h(x/w)(1 - x/w), zero at both edges and h at the center.
            // Example: w=400, h=10, x=200 gives 20 - 10 = 10.
            this.amplitude = this.waveHeight * 4.0f * xPos / getWidth() - this.waveHeight * 4.0f * xPos * xPos / getWidth() / getWidth();

            for (int n = 1; n <= this.wavePaths.size(); ++n) {
                // Each path is shifted by 1.22^n degrees so the lines separate slightly.
                float ratio = this.amplitude * (float) Math.sin((xPos - Math.pow(1.22, n)) * Math.PI / 180.0 - (double) this.phase);
                // Path n is scaled by (2n - 15)/size. With 20 paths, path 1 gets -0.65 and path 20
                // gets 1.25, so early paths are flipped and smaller.
                this.wavePaths.get(n - 1).lineTo(xPos, (float) (n * 2) * ratio / (float) this.wavePaths.size() - 15.0F * ratio / (float) this.wavePaths.size() + (float) centerY);
            }
        }

        for (int j = 0; j < this.wavePaths.size(); ++j) {
            if (j == this.wavePaths.size() - 1) {
                wavePaint.setAlpha(255);
            } else {
                // Earlier paths fade with alpha j*130/size, so path 0 has alpha 0 and is skipped,
                // while the last path is fully opaque.
                wavePaint.setAlpha(j * 130 / this.wavePaths.size());
            }

            if (wavePaint.getAlpha() > 0) {
                canvas.drawPath(this.wavePaths.get(j), wavePaint);
            }
        }

        canvas.restore();
    }

    private void drawBars(Canvas canvas) {
        if (wavePaint == null) {
            wavePaint = new Paint();
            wavePaint.setColor(waveColor);
            wavePaint.setAntiAlias(true);
            wavePaint.setStyle(Paint.Style.STROKE);
            wavePaint.setStrokeWidth(2.0f);
        }

        if (barRects == null) {
            barRects = new LinkedList<Rect>();
        }

        int barStep = (int) (barGap + barWidth);
        // A new bar starts when the offset is within 6 of a bar-step boundary. With the defaults
        // the step is 30 and the offset runs 50, 56, 62 and so on, so 62 % 30 = 2 adds a bar every
        // fifth frame.
        if (scrollOffset % ((long) barStep) < 6) {
            // Placed so that after the translation it sits just left of the view: at offset 62 the
            // raw edges -95 and -70 land at -33 and -8. The height is barHeight plus waveHeight
            // whenever waveHeight is above its floor.
            Rect newBar = new Rect((int) (-barWidth - 10 - scrollOffset + scrollOffset % (long) barStep), (int) (getHeight() / 2 - (this.barHeight / 2.0f) - (this.waveHeight == 10 ? 0 : this.waveHeight / 2.0f)), (int) (-10 - scrollOffset + scrollOffset % (long) barStep),
                    (int) (getHeight() / 2 + (this.barHeight / 2.0f) + (this.waveHeight == 10 ? 0 : this.waveHeight / 2.0f)));
            // Drops the oldest bar once the list exceeds the number that fits across the width
            // plus two.
            if (barRects.size() > getWidth() / (barGap + barWidth) + 2) {
                barRects.remove(0);
            }
            barRects.add(newBar);
        }

        canvas.translate((float) scrollOffset, 0);
        for (int i = barRects.size() - 1; i >= 0; --i) {
            canvas.drawRect(barRects.get(i), wavePaint);
        }

        advanceScroll();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.voiceView);
        // Attribute values are read by index within the voiceView styleable.
        drawMode = typedArray.getInt(9, styleWave);
        waveColor = typedArray.getColor(10, Color.BLACK);
        maxVolume = typedArray.getFloat(2, 100f);
        lineCount = typedArray.getInt(8, 4);

        // Bar mode reads bar sizes; wave mode reads line, timing and step values and allocates 20
        // reusable paths.
        if (drawMode == styleBar) {
            barWidth = typedArray.getDimension(7, 25f);
            barGap = typedArray.getDimension(6, 5f);
            barHeight = typedArray.getDimension(5, 4f);
        } else {
            lineColor = typedArray.getColor(3, Color.BLACK);
            lineThickness = typedArray.getDimension(4, 4f);
            updateInterval = typedArray.getInt(1, 90);
            stepSize = typedArray.getInt(0, 1);
            wavePaths = new ArrayList<Path>(20);
            for (int i = 0; i < 20; i++) {
                wavePaths.add(new Path());
            }
        }
        typedArray.recycle();
    }

    public VoiceLineView(Context context) {
        this(context, null);
    }

    public VoiceLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public VoiceLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    private void updateAmplitude() {
        // Wave state moves at most once per updateInterval ms (default 90), whatever the frame
        // rate; the first call always advances.
        if (lastUpdateTime == 0) {
            lastUpdateTime = System.currentTimeMillis();
            this.phase = (float) ((double) this.phase + 1.5);
        } else if (System.currentTimeMillis() - lastUpdateTime > updateInterval) {
            lastUpdateTime = System.currentTimeMillis();
            this.phase = (float) ((double) this.phase + 1.5);
        } else {
            return;
        }
        // Once the target is reached, rising stops until setVolume sets it again. The decay steps
        // by height/30, or by height/60 once below height/30, and clamps at 10; with integer
        // division a 300 px view steps by 10.
        if (waveHeight >= targetHeight || !isRising) {
            isRising = false;
            if (waveHeight <= 10) {
                waveHeight = 10;
            } else if (waveHeight < getHeight() / 30) {
                waveHeight -= (float) (getHeight() / 60);
            } else {
                waveHeight -= (float) (getHeight() / 30);
            }
        } else {
            // Rising grows by height/30 per tick until waveHeight reaches targetHeight.
            waveHeight += (float) (getHeight() / 30);
        }

    }

    private void advanceScroll() {
        scrollOffset += 6;

        // Same rise and decay as updateAmplitude, but applied on every bar frame with no time
        // throttling.
        if (waveHeight >= targetHeight || !isRising) {
            isRising = false;
            if (waveHeight <= 10) {
                waveHeight = 10;
            } else if (waveHeight < getHeight() / 30) {
                waveHeight -= (float) (getHeight() / 60);
            } else {
                waveHeight -= (float) (getHeight() / 30);
            }
        } else {
            waveHeight += (float) (getHeight() / 30);
        }
    }

    private void postRedraw() {
        // Bar mode redraws after about 30 ms; wave mode invalidates at once and relies on
        // updateAmplitude for pacing.
        if (drawMode == styleBar) {
            postInvalidateDelayed(30);
        } else {
            invalidate();
        }
    }

    public void startAnimation() {
        running.set(true);
        postRedraw();
    }

    public void stopAnimation() {
        // Only clears the flag; the next onDraw draws just the baseline and stops rescheduling.
        running.set(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The baseline is drawn even when the animation is stopped.
        drawBaseLine(canvas);
        if (running.get()) {
            if (drawMode == styleBar) {
                drawBars(canvas);
            } else {
                drawWaves(canvas);
            }
            postRedraw();
        }
    }

    public void setVolume(int volume) {
        // Volumes at or below maxVolume*lineCount/25, which is 16 with the defaults, are ignored.
        if (volume > (maxVolume * lineCount / 25)) {
            this.isRising = true;
            // Example: height 300, volume 50 and maxVolume 100 give 300*50/2 = 7500, then /100 =
            // 75 px. The product and the halving use integer math before the float division.
            this.targetHeight = ((getHeight() * volume) / 2) / maxVolume;
        }
    }
}
