// Stand-in for android_extend (no served package): opens the camera its listener sets up when the
// view is attached, and hands each preview frame to the listener (onPreview, then the render
// callbacks around the overlay's redraw).
package com.guo.android_extend.widget;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class CameraSurfaceView extends SurfaceView implements Camera.PreviewCallback {
    public interface OnCameraListener {
        Camera setupCamera();

        void setupChanged(int format, int width, int height);

        boolean startPreviewImmediately();

        Object onPreview(byte[] data, int width, int height, int format, long timestamp);

        void onBeforeRender(CameraFrameData data);

        void onAfterRender(CameraFrameData data);
    }

    private OnCameraListener listener;
    private Camera camera;
    private CameraGLSurfaceView glView;

    public CameraSurfaceView(Context context) {
        super(context);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCameraListener(OnCameraListener listener) {
        this.listener = listener;
    }

    public void setupGLSurafceView(CameraGLSurfaceView view, boolean autoFit, int mirror, int degree) {
        glView = view;
        view.setRenderConfig(mirror, degree);
    }

    public void debug_print_fps(boolean preview, boolean render) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener == null || camera != null) return;
        camera = listener.setupCamera();
        if (camera == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        listener.setupChanged(camera.getParameters().getPreviewFormat(), size.width, size.height);
        camera.setPreviewCallback(this);
        if (listener.startPreviewImmediately()) camera.startPreview();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int format = camera.getParameters().getPreviewFormat();
        long timestamp = System.nanoTime();
        CameraFrameData frame = new CameraFrameData(size.width, size.height, format, data, timestamp);
        listener.onBeforeRender(frame);
        frame.setParams(listener.onPreview(data, size.width, size.height, format, timestamp));
        if (glView != null) glView.requestRender();
        listener.onAfterRender(frame);
    }
}
