// Stand-in for android_extend (no served package): the overlay on the camera preview. No GL
// renderer is rebuilt; its render keeps the rectangles last drawn, with their colour.
package com.guo.android_extend.widget;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class CameraGLSurfaceView extends GLSurfaceView {
    public static class GLES2Render {
        private Rect[] rects = new Rect[0];
        private int color, thickness;
        int mirror, degree;

        public void draw_rect(Rect[] rects, int color, int thickness) {
            this.rects = rects;
            this.color = color;
            this.thickness = thickness;
        }

        public Rect[] getRects() { return rects; }

        public int getColor() { return color; }

        public int getThickness() { return thickness; }
    }

    private final GLES2Render render = new GLES2Render();

    public CameraGLSurfaceView(Context context) {
        super(context);
    }

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setRenderConfig(int mirror, int degree) {
        render.mirror = mirror;
        render.degree = degree;
    }

    public GLES2Render getGLES2Render() {
        return render;
    }

    @Override
    public void requestRender() {
    }
}
