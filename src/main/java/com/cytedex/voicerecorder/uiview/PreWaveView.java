/*
 * Draws a recording's per-frame peak levels as bars around a centre line. setSoundFile stores the
 * AudioDetails and arms a one-time listener call; refresh then measures the view from the
 * recording's length through framesToMillis and millisToPixels, and onLayout posts onWaveLaidOut.
 * onDraw spreads the frames over whatever width the layout gave and draws only those inside the
 * clip.
 */
package com.cytedex.voicerecorder.uiview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.audio.DisplayUtils;
import recording.AudioDetails;

/**
 * Waveform of a loaded recording: a centred base line plus one bar per frame, as tall as the
 * frame's peak level. Each frame takes a fixed width, so the view is as wide as the recording is
 * long unless the layout fixes its width; then the frames share that width.
 */
public class PreWaveView extends View {

    /**
     * Told once the view has laid out a newly set sound.
     */
    public interface PreWaveViewListener {
        void onWaveLaidOut();
    }

    /**
     * Pixels per frame when the view sizes itself; millisToPixels scales by it.
     */
    private final int frameWidth = DisplayUtils.INSTANCE.dpToPx(2f);
    /**
     * Bars are at most this wide, centred in their frame's slot.
     */
    private final float barWidth = DisplayUtils.INSTANCE.dpToPx(1f);
    private final float lineThickness = DisplayUtils.INSTANCE.dpToPx(1f);
    private final Paint linePaint = new Paint();
    private final Paint wavePaint = new Paint();
    /**
     * Reused by onDraw to hold the clip bounds.
     */
    private final Rect clip = new Rect();
    private AudioDetails soundFile;
    private PreWaveViewListener listener;
    /**
     * Set by setSoundFile; the next layout tells the listener.
     */
    private boolean layoutPending = false;

    public PreWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.LTGRAY);
        wavePaint.setColor(Color.GRAY);
        wavePaint.setAntiAlias(true);
    }

    public void setPreWaveViewListener(PreWaveViewListener listener) {
        this.listener = listener;
    }

    /**
     * Does not re-layout or redraw by itself; refresh does.
     */
    public void setSoundFile(AudioDetails soundFile) {
        this.soundFile = soundFile;
        layoutPending = true;
    }

    /**
     * Lays out and redraws the current sound.
     */
    public void refresh() {
        requestLayout();
        invalidate();
    }

    public int getFrameCount() {
        return soundFile == null ? 0 : soundFile.getFrameLevels().length;
    }

    public int framesToMillis(int frames) {
        if (soundFile == null || soundFile.getSampleRate() <= 0) {
            return 0;
        }
        // The long cast keeps frames × 1024 × 1000 from overflowing an int past 2097 frames; e.g.
        // 43 frames at 44100 Hz give 998 ms.
        return (int) ((long) frames * AudioDetails.SAMPLES_PER_FRAME * 1000 / soundFile.getSampleRate());
    }

    public int millisToPixels(int millis) {
        if (soundFile == null || soundFile.getSampleRate() <= 0) {
            return 0;
        }
        // e.g. 1000 ms at 44100 Hz is about 43 frames, 258 px at 6 px a frame.
        double frames = (double) millis * soundFile.getSampleRate() / 1000 / AudioDetails.SAMPLES_PER_FRAME;
        return (int) (frames * frameWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only an exact width spec is kept; AT_MOST and UNSPECIFIED both take the recording's
        // length, which is 0 when no sound is set.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(widthMeasureSpec)
                : millisToPixels(framesToMillis(getFrameCount()));
        setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cleared here so the listener hears once per setSoundFile; a layout with no sound keeps
        // the flag armed.
        if (layoutPending && soundFile != null) {
            layoutPending = false;
            // Posted, since the listener may change layout params during this layout pass.
            post(() -> {
                if (listener != null) {
                    listener.onWaveLaidOut();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        canvas.drawRect(0, centerY - lineThickness / 2f, getWidth(), centerY + lineThickness / 2f, linePaint);
        if (soundFile == null) {
            return;
        }
        int[] levels = soundFile.getFrameLevels();
        if (levels.length == 0) {
            return;
        }
        // The frames fill the view's width: a frame's own width when the view is as wide as the
        // recording, less when the layout fixes a narrower width (the whole recording at a glance).
        float step = (float) getWidth() / levels.length;
        // E.g. 1000 frames in 500 px make a step of 0.5 px, so each bar narrows to 0.5 px.
        float bar = Math.min(barWidth, step);
        // Only the frames inside the visible part are drawn.
        canvas.getClipBounds(clip);
        // With a 6 px step and a clip from 100 to 400, frames 16 through 66 are drawn.
        int first = Math.max(0, (int) (clip.left / step));
        int last = Math.min(levels.length, (int) (clip.right / step) + 1);
        for (int i = first; i < last; i++) {
            // A full-scale peak (32768) fills the height.
            float half = Math.max(lineThickness, levels[i] / 32768f * getHeight()) / 2f;
            // Offsets the bar by half the spare slot width so it sits centred.
            float x = i * step + (step - bar) / 2f;
            canvas.drawRect(x, centerY - half, x + bar, centerY + half, wavePaint);
        }
    }
}
