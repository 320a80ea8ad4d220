/*
 * Displays a loading drawable in an image view and ties its animation to the view's state: it
 * starts when attached to a window or made visible, and stops when detached or hidden. The XML
 * constructor reads a renderer type from attributes, builds a renderer through the factory and
 * wraps it in a new drawable that becomes the image.
 */
package com.zenvivel.dtcommon.loadview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import resources.LoadingViewStyleable;

import renderer.LoadingDrawable;
import renderer.LoadingRenderer;
import renderer.LoadingRendererFactory;

/**
 * Image view showing a loading drawable that runs only while attached and visible.
 */
public class LoadingView extends AppCompatImageView {

    /**
     * This stays null when the one-argument constructor is used, or when attribute setup throws,
     * so start and stop do nothing until setLoadingRenderer runs.
     */
    private LoadingDrawable loadingDrawable;

    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        try {
            TypedArray a = context.obtainStyledAttributes(attrs, LoadingViewStyleable.LoadingView);
            int loadingRenderer = a.getInt(LoadingViewStyleable.LoadingView_loading_renderer, 0);

            this.setLoadingRenderer(LoadingRendererFactory.createLoadingRenderer(context, loadingRenderer));

            a.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startLoading() {
        if (loadingDrawable != null) {
            loadingDrawable.start();
        }
    }

    private void stopLoading() {
        if (loadingDrawable != null) {
            loadingDrawable.stop();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startLoading();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopLoading();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The changed view may be an ancestor, so this view's own visibility is checked too. For
        // example, a visible view inside a GONE parent stops loading.
        if (visibility == View.VISIBLE && this.getVisibility() == View.VISIBLE) {
            startLoading();
        } else {
            stopLoading();
        }
    }

    /**
     * This only creates and sets the drawable. startLoading runs on the next attach or visibility
     * change.
     */
    public void setLoadingRenderer(LoadingRenderer loadingRenderer) {
        loadingDrawable = new LoadingDrawable(loadingRenderer);
        setImageDrawable(loadingDrawable);
    }
}
