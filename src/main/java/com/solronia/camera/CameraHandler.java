/*
 * Runs the EGL side of video recording on the camera thread. It builds its own context that shares
 * textures with the GL thread, binds a recordable window surface, and compiles a program that
 * draws the external camera texture. Each frame is then swapped to the surface with its timestamp.
 * All EGL and GL handles live in Camera2ManagerImpl, so the GL thread and this handler share them.
 * Messages must arrive as 1, then any number of 4, then 2.
 */
package com.solronia.camera;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The camera thread's handler for the GL recording path. Message 1 (sent by RecordingStarter)
 * makes an EGL context shared with the GL thread's and a window surface on the recording
 * surface; 4 draws the current preview frame into it; 2 tears the EGL objects down. Each message
 * opens frameCondition when done, because the sender blocks on it.
 */
final class CameraHandler extends Handler {
    /**
     * Positions the quad through uMVPMatrix and transforms the texture coordinates with uSTMatrix.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uSTMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
            + "}\n";
    /**
     * External OES sampling is needed because camera frames arrive as an external texture.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";
    /**
     * EGL_ANDROID_recordable config attribute; asking for it with value 1 requests a config whose
     * surfaces a video encoder can take.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    final Camera2ManagerImpl impl;

    CameraHandler(Camera2ManagerImpl impl, Looper looper) {
        super(looper);
        this.impl = impl;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                openEgl();
                break;
            case 2:
                closeEgl();
                break;
            case 4:
                // Frames sent before message 1 or after message 2 are skipped, but the condition
                // still opens, so the sender does not stay blocked.
                if (impl.eglSurface != null) {
                    // The size is queried on every frame, so each frame is drawn at the surface's
                    // current width and height.
                    int[] size = new int[2];
                    EGL14.eglQuerySurface(impl.eglDisplay, impl.eglSurface, EGL14.EGL_WIDTH, size, 0);
                    EGL14.eglQuerySurface(impl.eglDisplay, impl.eglSurface, EGL14.EGL_HEIGHT, size, 1);
                    Camera2ManagerImpl.drawFrame(impl, impl.frameTexture, size[0], size[1]);
                    // The frame texture's timestamp becomes the presentation time, so the
                    // recording follows camera timing rather than draw time.
                    EGLExt.eglPresentationTimeANDROID(impl.eglDisplay, impl.eglSurface, impl.frameTexture.getTimestamp());
                    EGL14.eglSwapBuffers(impl.eglDisplay, impl.eglSurface);
                    impl.checkEglError("eglSwapBuffers");
                }
                break;
            default:
                // Other codes return before frameCondition opens, so a sender waiting on it for
                // them is not released.
                return;
        }
        impl.frameCondition.open();
    }

    /** impl.eglContext holds the GL thread's context on entry and this thread's context after. */
    private void openEgl() {
        impl.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(impl.eglDisplay, version, 0, version, 1);
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for one 8-bit RGB, ES2, recordable config and uses the first match.
        EGL14.eglChooseConfig(impl.eglDisplay, attribs, 0, configs, 0, 1, count, 0);
        // Passing the GL thread's context as the share context lets this context sample the same
        // frame texture; the field then holds the new context.
        impl.eglContext = EGL14.eglCreateContext(impl.eglDisplay, configs[0], impl.eglContext,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        impl.checkEglError("eglCreateContext");
        // The window surface targets impl.device.extraSurface, which must exist before message 1.
        impl.eglSurface = EGL14.eglCreateWindowSurface(impl.eglDisplay, configs[0], impl.device.extraSurface,
                new int[] {EGL14.EGL_NONE}, 0);
        impl.checkEglError("eglCreateWindowSurface");
        // The context is made current on this handler's thread, so the GL calls below and in
        // message 4 go to it.
        EGL14.eglMakeCurrent(impl.eglDisplay, impl.eglSurface, impl.eglSurface, impl.eglContext);
        impl.checkEglError("eglMakeCurrent");

        // Four bytes per float, in native order; the position is reset to 0 so reads start at the
        // first vertex.
        impl.vertexBuffer = ByteBuffer.allocateDirect(Camera2ManagerImpl.quadVertices.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        impl.vertexBuffer.put(Camera2ManagerImpl.quadVertices).position(0);
        impl.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(impl.program, impl.compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(impl.program, impl.compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(impl.program);
        impl.checkGlError("glLinkProgram");
        // The attribute and uniform handles are looked up once and stored in impl for later
        // drawing.
        impl.positionHandle = GLES20.glGetAttribLocation(impl.program, "aPosition");
        impl.textureCoordHandle = GLES20.glGetAttribLocation(impl.program, "aTextureCoord");
        impl.mvpMatrixHandle = GLES20.glGetUniformLocation(impl.program, "uMVPMatrix");
        impl.texMatrixHandle = GLES20.glGetUniformLocation(impl.program, "uSTMatrix");
    }

    private void closeEgl() {
        if (impl.eglDisplay != null) {
            if (impl.eglSurface != null) {
                // The program is deleted only when a surface exists, which is when this context is
                // current. The context is unbound before the surface and context are destroyed.
                GLES20.glDeleteProgram(impl.program);
                EGL14.eglMakeCurrent(impl.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(impl.eglDisplay, impl.eglSurface);
            }
            if (impl.eglContext != null) {
                EGL14.eglDestroyContext(impl.eglDisplay, impl.eglContext);
            }
        }
        // The fields are cleared even without a display, so later 4 messages skip drawing. Because
        // eglContext is now null, the GL thread's context must be stored again before the next
        // message 1.
        impl.eglSurface = null;
        impl.eglContext = null;
        impl.eglDisplay = null;
    }
}
