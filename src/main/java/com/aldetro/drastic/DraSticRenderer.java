/*
 * Draws each frame of a native core with OpenGL ES 2.0 on the GLSurfaceView render thread.
 * onSurfaceCreated links the shader programs, makes the textures and binds one shared vertex
 * buffer, and every later glBufferSubData call writes into that bound buffer. onSurfaceChanged
 * stores the view size and builds a ScreenLayout. onDrawFrame applies any deferred layout, passes
 * keys and touch to DraSticJNI.updateFrame, and uses the packed result to choose between the game
 * screens and a loading, hinge, save or fast-forward overlay. Display mode, menu and frame
 * counters are shared with the owning DraSticGlView, and all overlays share one matrix and one
 * spin angle.
 */
package com.aldetro.drastic;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import com.NewAldetro.FreeDraStic.R;
import com.aldetro.drastic.data.NdcRect;
import com.aldetro.drastic.data.Settings2;
import com.aldetro.drastic.data.ShaderUtils;
import com.aldetro.drastic.ui.DebugLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class DraSticRenderer
implements GLSurfaceView.Renderer {
    final DraSticGlView glView;
    /**
     * Loading state from the previous frame, kept so onDrawFrame can tell the frame on which
     * loading drops to 0.
     */
    private int lastLoadingState;
    private int overlayProgram;
    private int fadeProgram;
    private int normalProgram;
    /**
     * Program used for the plain screen draw and restored after every overlay; the public methods
     * below switch it between the plain and gray programs.
     */
    private int activeProgram;
    private int grayProgram;
    /**
     * Filter program from ShaderUtils for the current filter mode; it stays 0 when that mode uses
     * no shader filter.
     */
    private int modeProgram;
    private int posLocation;
    private int texCoordLocation;
    private int overlayAlphaLocation;
    private int fadeAlphaLocation;
    private int matrixLocation;
    /**
     * One array buffer of 4224 bytes: positions in bytes 0 to 2111 and texture coordinates from
     * 2112, so with stride 0 vertex i reads its position at 8*i and its texture coordinate at
     * 2112+8*i.
     */
    private int vertexBuffer;
    private int topScreenTexture;
    private int bottomScreenTexture;
    /**
     * Colour attachment of the offscreen framebuffer; made in onSurfaceCreated only for two-pass
     * filter modes.
     */
    private int bottomFbTexture;
    private int framebuffer;
    private int loadingTexture;
    private int loadingBgTexture;
    private int loadingProgressTexture;
    private int loadingPointerTexture;
    private int savingTexture;
    private int hingeTexture;
    private int ffwdTexture;
    /**
     * Whether the layout shows both screens; when false, the second screen quad (vertices 6 to 11)
     * is not drawn.
     */
    private boolean dualScreen;
    /**
     * Swap state actually in effect: updateLayout reads it from settings and forces it to false
     * for modes ScreenLayout does not support.
     */
    private boolean swapScreens;
    private int viewWidth;
    private int viewHeight;
    /**
     * Degrees shared by the loading spinner and the save icon, which subtract 2 per drawn frame.
     * The fast-forward pulse also uses it as a phase and adds 0.05 per frame.
     */
    private float spinAngle;
    private ScreenLayout displayLayout;
    /**
     * Consumed at the start of the next onDrawFrame, which then runs updateLayout on the GL
     * thread.
     */
    private boolean needsLayout;
    private boolean showHint;
    /**
     * Wall-clock milliseconds until which the save icon shows.
     */
    private long hintDeadline;
    private boolean pendingModeChange;
    private final String plainVertexShader;
    private final String matrixVertexShader;
    private final String plainFragmentShader;
    private final String grayFragmentShader;
    private final String alphaFragmentShader;
    /**
     * Scratch 4x4 matrix, column-major as android.opengl.Matrix keeps it. It is rebuilt before
     * each overlay draw and also handed to the menu overlay.
     */
    private float[] mvpMatrix;

    public DraSticRenderer(DraSticGlView glView) {
        this.plainVertexShader = "attribute vec2 aPosition;\nattribute vec2 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n  gl_Position = vec4(aPosition.xy, 0.0, 1.0);\n  vTextureCoord = aTextureCoord;\n}\n";
        this.matrixVertexShader = "attribute vec2 aPosition;\nattribute vec2 aTextureCoord;\nuniform mat4 uMatrixMvPr;\nvarying vec2 vTextureCoord;\nvoid main() {\n  gl_Position = vec4(aPosition.xy, 0.0, 1.0) * uMatrixMvPr;\n  vTextureCoord = aTextureCoord;\n}\n";
        this.plainFragmentShader = "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform sampler2D sTexture;\nvoid main() {\n  gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n";
        this.grayFragmentShader = "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform sampler2D sTexture;\nvoid main() {\n  vec3 col = texture2D(sTexture, vTextureCoord).xyz ;\n  float Y = dot(vec3(0.299, 0.587, 0.114), col);\n  vec3 sc = vec3(0.191, -0.054, -0.221);\n  col = sc + Y;\n  col = col * 0.4;\n  gl_FragColor.rgb = col;\n}\n";
        this.alphaFragmentShader = "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform float ufAlpha;\nuniform sampler2D sTexture;\nvoid main() {\n  vec4 col = texture2D(sTexture, vTextureCoord);\n  gl_FragColor = vec4(col.rgb, col.a*ufAlpha);\n}\n";
        this.glView = glView;
        this.lastLoadingState = 0;
        this.mvpMatrix = new float[16];
        this.swapScreens = false;
        this.pendingModeChange = false;
        this.showHint = false;
    }

    /**
     * Loops because glGetError returns one queued error per call. Draining the queue logs every
     * pending error under this label and leaves none to show up after a later call.
     */
    private void checkGlError(String op) {
        int error = 0;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("DraStic", op + ": glError " + error);
        }
    }

    /**
     * Writes 24 texture coordinates (192 bytes), one for each position vertex. Vertices 0 to 11,
     * the two screen quads, sample v only from 0 to 0.75, for example the 384 of 512 rows that
     * onDrawFrame renders into the filter target with a 512x384 viewport. Vertices 12 to 17 map
     * the whole texture. Vertices 18 to 23 use the 0 to 0.75 range with top and bottom reversed.
     */
    private void uploadTexCoords(boolean flip) {
        float[] texCoords = new float[48];
        texCoords[0] = 0.0f;
        texCoords[1] = 0.0f;
        texCoords[2] = 0.0f;
        texCoords[3] = 0.75f;
        texCoords[4] = 1.0f;
        texCoords[5] = 0.75f;
        texCoords[6] = 0.0f;
        texCoords[7] = 0.0f;
        texCoords[8] = 1.0f;
        texCoords[9] = 0.75f;
        texCoords[10] = 1.0f;
        texCoords[11] = 0.0f;
        texCoords[12] = 0.0f;
        texCoords[13] = 0.0f;
        texCoords[14] = 0.0f;
        texCoords[15] = 0.75f;
        texCoords[16] = 1.0f;
        texCoords[17] = 0.75f;
        texCoords[18] = 0.0f;
        texCoords[19] = 0.0f;
        texCoords[20] = 1.0f;
        texCoords[21] = 0.75f;
        texCoords[22] = 1.0f;
        texCoords[23] = 0.0f;
        texCoords[24] = 0.0f;
        texCoords[25] = 0.0f;
        texCoords[26] = 0.0f;
        texCoords[27] = 1.0f;
        texCoords[28] = 1.0f;
        texCoords[29] = 1.0f;
        texCoords[30] = 0.0f;
        texCoords[31] = 0.0f;
        texCoords[32] = 1.0f;
        texCoords[33] = 1.0f;
        texCoords[34] = 1.0f;
        texCoords[35] = 0.0f;
        texCoords[36] = 0.0f;
        texCoords[37] = 0.75f;
        texCoords[38] = 0.0f;
        texCoords[39] = 0.0f;
        texCoords[40] = 1.0f;
        texCoords[41] = 0.0f;
        texCoords[42] = 0.0f;
        texCoords[43] = 0.75f;
        texCoords[44] = 1.0f;
        texCoords[45] = 0.0f;
        texCoords[46] = 1.0f;
        texCoords[47] = 0.75f;
        FloatBuffer buf = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buf.put(texCoords);
        ((Buffer) buf).flip();
        // 2112 is the start of the texture-coordinate half. glBufferSubData targets whatever is
        // bound to GL_ARRAY_BUFFER, so onSurfaceCreated binds the vertex buffer before calling
        // this.
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 2112, 192, buf);
    }

    /**
     * Rebuilds everything that depends on view size, display mode and swap setting, then rewrites
     * the two screen quads. It needs the GL thread and the bound vertex buffer, so it runs from
     * onDrawFrame when needsLayout is set rather than from the setters.
     */
    private final void updateLayout() {
        // A portrait view always uses mode 2; a landscape view goes back to the mode last chosen
        // through setDisplayMode.
        if (this.viewWidth < this.viewHeight) {
            this.glView.displayMode = 2;
        } else {
            this.glView.displayMode = this.glView.preferredDisplayMode;
        }
        this.glView.touchControls.setPortrait(2 == this.glView.displayMode);
        float[] verts = new float[24];
        // 3552 is 1440 plus 2112, the distance from positions to texture coordinates in the vertex
        // buffer.
        this.glView.menuOverlay.initialize(this.glView.context, 1440, 3552, this.viewWidth, this.viewHeight);
        this.displayLayout.updateMode(this.glView.displayMode, true);
        // 192 and 2304 equal the ends of the 24 positions and 24 texture coordinates this class
        // writes (0+192 and 2112+192).
        this.glView.touchControls.setup(this.glView.context, 192, 2304, this.viewWidth, this.viewHeight, this.displayLayout.getLayoutConfig());
        this.glView.touchControls.setInputBuffer(DraSticGlView.inputBuffer);
        NdcRect rect = this.displayLayout.getNdc();
        this.dualScreen = rect.dualScreen;
        this.swapScreens = !ScreenLayout.isModeSupported(this.glView.displayMode) ? false : Settings2.getSwapScreens(this.glView.context);
        float left = this.swapScreens ? rect.mainLeft : rect.subLeft;
        float right = this.swapScreens ? rect.mainRight : rect.subRight;
        float bottom = this.swapScreens ? rect.mainBottom : rect.subBottom;
        float top = this.swapScreens ? rect.mainTop : rect.subTop;
        // Touch area in window pixels, taken from the screen that receives touch input
        int vx = (int)((left + 1.0f) * 0.5f * (float)this.viewWidth);
        // NDC y runs upward while window rows run downward, so top and bottom are flipped. With
        // viewHeight 1920, top 0 and bottom -1 give vy = 1920 - 960 = 960 and vh = 1920 - 0 - 960
        // = 960. Width has no flip: left -1 and right 1 on a 1080-wide view give vx 0 and vw 1080.
        int vy = this.viewHeight - (int)((top + 1.0f) * 0.5f * (float)this.viewHeight);
        int vw = (int)((right + 1.0f) * 0.5f * (float)this.viewWidth) - vx;
        int vh = this.viewHeight - (int)((bottom + 1.0f) * 0.5f * (float)this.viewHeight) - vy;
        this.glView.touchControls.setTouchArea(vx, vy, vw, vh);
        // Two triangles per screen: (left,top),(left,bottom),(right,bottom) and
        // (left,top),(right,bottom),(right,top). This is the corner order the coordinates in
        // uploadTexCoords follow. The main screen fills vertices 0 to 5 and the sub screen 6 to
        // 11.
        verts[0] = rect.mainLeft;
        verts[1] = rect.mainTop;
        verts[2] = rect.mainLeft;
        verts[3] = rect.mainBottom;
        verts[4] = rect.mainRight;
        verts[5] = rect.mainBottom;
        verts[6] = rect.mainLeft;
        verts[7] = rect.mainTop;
        verts[8] = rect.mainRight;
        verts[9] = rect.mainBottom;
        verts[10] = rect.mainRight;
        verts[11] = rect.mainTop;
        verts[12] = rect.subLeft;
        verts[13] = rect.subTop;
        verts[14] = rect.subLeft;
        verts[15] = rect.subBottom;
        verts[16] = rect.subRight;
        verts[17] = rect.subBottom;
        verts[18] = rect.subLeft;
        verts[19] = rect.subTop;
        verts[20] = rect.subRight;
        verts[21] = rect.subBottom;
        verts[22] = rect.subRight;
        verts[23] = rect.subTop;
        FloatBuffer buf = ByteBuffer.allocateDirect(verts.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buf.put(verts);
        ((Buffer) buf).flip();
        // The 96 bytes at offset 0 replace only the two screen quads and leave the full-view quads
        // at bytes 96 and 144 untouched.
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, 96, buf);
    }

    /**
     * Accepts modes 0 to 4 and ignores any other value, but clears pendingModeChange in both
     * cases. The new layout is built on the next frame through needsLayout.
     */
    public void setDisplayMode(int displayMode) {
        switch (displayMode) {
            case 0:
            case 1: 
            case 2: 
            case 3: 
            case 4: {
                this.glView.preferredDisplayMode = displayMode;
                this.glView.displayMode = displayMode;
                this.needsLayout = true;
                this.glView.touchControls.setPortrait(2 == displayMode);
            }
        }
        this.pendingModeChange = false;
    }

    /**
     * Only stores the choice. updateLayout reads it back on the next frame, so isSwapped returns
     * the old value until then.
     */
    public void setSwapScreens(boolean swap) {
        Settings2.setSwapScreens(this.glView.context, swap);
        this.needsLayout = true;
    }

    public boolean isSwapped() {
        return this.swapScreens;
    }

    /**
     * The gray program gives a dim tinted monochrome: it takes luma with the 0.299, 0.587, 0.114
     * weights, adds a fixed per-channel offset and multiplies by 0.4.
     */
    public void useGrayProgram() {
        this.activeProgram = this.grayProgram;
    }

    public void useNormalProgram() {
        this.activeProgram = this.normalProgram;
    }

    /**
     * Besides dimming the picture with the gray program, stops the orientation listener if the
     * view has it running and records that it is off.
     */
    public void pauseSensor() {
        this.activeProgram = this.grayProgram;
        if (this.glView.orientationListenerEnabled) {
            this.glView.orientationListener.disable();
            this.glView.orientationListenerEnabled = false;
        }
    }

    public void onIdle() {
    }

    /**
     * Restarts the frame timing counters, the active program and the spin angle, then reapplies
     * the magnification filter: linear for filter modes 1 and 4, nearest otherwise. The min filter
     * set in onSurfaceCreated is left as it was, and binding 0 at the end leaves no screen texture
     * bound.
     */
    public void resetFrameState() {
        this.glView.startTime = SystemClock.uptimeMillis();
        this.glView.frameCount = 0;
        this.glView.lastFrameTime = 0;
        this.glView.fps = 0.0f;
        this.activeProgram = this.normalProgram;
        this.spinAngle = 0.0f;
        int filter = Settings2.filterMode == 1 || Settings2.filterMode == 4 ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.topScreenTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.bottomScreenTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        ++this.glView.frameCount;
        // Layout is applied before any drawing, so this frame already uses the new quads. The menu
        // is laid out again because it depends on the same view size.
        if (this.needsLayout) {
            this.needsLayout = false;
            this.updateLayout();
            if (this.glView.menuVisible) {
                this.glView.layoutMenu();
            }
        }
        this.glView.touchControls.update();
        if (this.glView.pendingActionReady && this.glView.pendingAction != null) {
            this.glView.runPendingAction();
        }
        // Low 16 bits: loading state, bits 16-23: loading progress, top bits: hinge and save flags.
        // Fast forward reaches the running core as its button held.
        int keys = this.glView.keyState | (Settings2.fastForward ? 1 << DraSticGlView.FAST_FORWARD_BUTTON : 0);
        int result = DraSticJNI.updateFrame(keys, this.glView.touchState, DraSticGlView.inputBuffer);
        // Masking keeps the loading state in 0 to 65535, so it is never negative and the later
        // test loadingState <= 0 holds only at 0.
        int loadingState = result & 65535;
        // Because int is signed, result & 0x80000000 equals -2147483648 exactly when bit 31 is
        // set.
        this.glView.hingeVisible = -2147483648 == (result & 0x80000000);
        // Each frame that carries bit 30 moves the save icon's deadline to 2 seconds from now.
        if (1073741824 == (result & 1073741824)) {
            this.showHint = true;
            this.hintDeadline = System.currentTimeMillis() + 2000;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The game screens are drawn only while nothing is loading; otherwise the overlays below
        // go over the cleared frame.
        if (loadingState == 0) {
            if (this.glView.orientationListenerEnabled) {
                this.glView.orientationListener.disable();
                this.glView.orientationListenerEnabled = false;
            }
            // A collection is requested only on the first frame after loading ends, when the state
            // goes from nonzero to 0.
            if (this.lastLoadingState != loadingState) {
                System.gc();
            }
            GLES20.glDisable(GLES20.GL_BLEND);
            // Two-pass path: each screen goes through the filter program into a 512x384 area of
            // the offscreen framebuffer, and the result is drawn to the view with the active
            // program. It relies on the framebuffer and bottomFbTexture made in onSurfaceCreated.
            if (Settings2.filterMode == 2 || Settings2.filterMode == 3) {
                GLES20.glUseProgram(this.modeProgram);
                GLES20.glViewport(0, 0, 512, 384);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer);
                if (GLES20.GL_FRAMEBUFFER_COMPLETE == GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)) {
                    // With screens swapped, the native side gets 1 for the top texture and 0 for
                    // the bottom, the reverse of the unswapped case.
                    DraSticJNI.renderFrameTex(this.topScreenTexture, this.swapScreens ? 1 : 0);
                }
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
                GLES20.glUseProgram(this.activeProgram);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.bottomFbTexture);
                // Vertices 0 to 5 are the main screen quad, sampling the 0 to 0.75 rows that the
                // 384-row viewport just filled.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                // The same framebuffer is rendered again for the second screen. GL runs commands
                // in order, so the first screen's draw has already read its contents.
                if (this.dualScreen) {
                    GLES20.glUseProgram(this.modeProgram);
                    GLES20.glViewport(0, 0, 512, 384);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer);
                    if (GLES20.GL_FRAMEBUFFER_COMPLETE == GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)) {
                        DraSticJNI.renderFrameTex(this.bottomScreenTexture, this.swapScreens ? 0 : 1);
                    }
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
                    GLES20.glUseProgram(this.activeProgram);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.bottomFbTexture);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 6, 6);
                }
            } else {
                // Filter mode 4 filters in a single pass with the filter program, except while the
                // menu is shown, when the active program (plain or gray) is used.
                if (Settings2.filterMode == 4 && !this.glView.menuVisible) {
                    GLES20.glUseProgram(this.modeProgram);
                } else {
                    GLES20.glUseProgram(this.activeProgram);
                }
                if (this.dualScreen) {
                    DraSticJNI.renderFrame(this.topScreenTexture, this.bottomScreenTexture, this.swapScreens);
                } else {
                    // In single-screen layouts 0 is passed in place of the second texture.
                    DraSticJNI.renderFrame(this.topScreenTexture, 0, this.swapScreens);
                }
            }
        }
        // Stored after the collection check, so that check compared against the previous frame.
        this.lastLoadingState = loadingState;
        if (loadingState > 0) {
            GLES20.glUseProgram(this.overlayProgram);
            GLES20.glEnable(GLES20.GL_BLEND);
            // Opacity grows with the state: state 5 gives 0.5 and state 10 gives 1.
            float alpha = (float)loadingState / 10.0f;
            // Keeps the overlay square in pixels. On a 1920x1080 view, scale = 1080/1920*0.4 =
            // 0.225, so the quad is 0.225*1920 = 432 pixels wide and 0.4*1080 = 432 tall. In
            // portrait the two factors trade places.
            float scale = (float)this.viewHeight / (float)this.viewWidth * 0.4f;
            if (this.viewWidth < this.viewHeight) {
                scale = (float)this.viewWidth / (float)this.viewHeight * 0.4f;
            }
            GLES20.glUniform1f(this.overlayAlphaLocation, alpha);
            // The progress byte in bits 16 to 23 maps to 3.6 degrees per step, so 100 gives a full
            // turn.
            float dial = 3.6f * (float)(result >>> 16 & 255);
            // One segment per whole 30 degrees: progress 50 gives dial 180, so six segments are
            // drawn at 0, 30 to 150 degrees, and the pointer goes at 180.
            int segments = (int)(dial / 30.0f);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.loadingProgressTexture);
            for (int segment = 0; segment < segments; ++segment) {
                // The shader multiplies the position on the left of the matrix, which applies its
                // transpose. The scale therefore comes after the rotation, keeping the aspect fix
                // steady as the image turns, and each angle turns in the opposite sense.
                Matrix.setIdentityM(this.mvpMatrix, 0);
                Matrix.rotateM(this.mvpMatrix, 0, (float)(segment * 30), 0.0f, 0.0f, 1.0f);
                if (this.viewWidth < this.viewHeight) {
                    Matrix.scaleM(this.mvpMatrix, 0, 0.4f, scale, 1.0f);
                } else {
                    Matrix.scaleM(this.mvpMatrix, 0, scale, 0.4f, 1.0f);
                }
                GLES20.glUniformMatrix4fv(this.matrixLocation, 1, false, this.mvpMatrix, 0);
                // Vertices 12 to 17 are the full-view quad written in onSurfaceChanged, shrunk
                // here by the matrix.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 12, 6);
            }
            Matrix.setIdentityM(this.mvpMatrix, 0);
            Matrix.rotateM(this.mvpMatrix, 0, dial, 0.0f, 0.0f, 1.0f);
            if (this.viewWidth < this.viewHeight) {
                Matrix.scaleM(this.mvpMatrix, 0, 0.4f, scale, 1.0f);
            } else {
                Matrix.scaleM(this.mvpMatrix, 0, scale, 0.4f, 1.0f);
            }
            GLES20.glUniformMatrix4fv(this.matrixLocation, 1, false, this.mvpMatrix, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.loadingPointerTexture);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 12, 6);
            Matrix.setIdentityM(this.mvpMatrix, 0);
            // The background image turns with the view's rotation angle minus its offset.
            Matrix.rotateM(this.mvpMatrix, 0, (float)this.glView.rotationAngle - this.glView.rotationOffset, 0.0f, 0.0f, 1.0f);
            if (this.viewWidth < this.viewHeight) {
                Matrix.scaleM(this.mvpMatrix, 0, 0.4f, scale, 1.0f);
            } else {
                Matrix.scaleM(this.mvpMatrix, 0, scale, 0.4f, 1.0f);
            }
            GLES20.glUniformMatrix4fv(this.matrixLocation, 1, false, this.mvpMatrix, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.loadingBgTexture);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 12, 6);
            Matrix.setIdentityM(this.mvpMatrix, 0);
            Matrix.rotateM(this.mvpMatrix, 0, this.spinAngle, 0.0f, 0.0f, 1.0f);
            if (this.viewWidth < this.viewHeight) {
                Matrix.scaleM(this.mvpMatrix, 0, 0.4f, scale, 1.0f);
            } else {
                Matrix.scaleM(this.mvpMatrix, 0, scale, 0.4f, 1.0f);
            }
            this.spinAngle -= 2.0f;
            GLES20.glUniformMatrix4fv(this.matrixLocation, 1, false, this.mvpMatrix, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.loadingTexture);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 12, 6);
            GLES20.glUseProgram(this.activeProgram);
            GLES20.glDisable(GLES20.GL_BLEND);
        } else if (this.glView.hingeVisible) {
            // Clears again so that only the hinge image shows, removing any screens drawn above
            // this frame.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(this.overlayProgram);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glUniform1f(this.overlayAlphaLocation, 1.0f);
            Matrix.setIdentityM(this.mvpMatrix, 0);
            if (this.viewWidth < this.viewHeight) {
                float scale = (float)this.viewWidth / (float)this.viewHeight * 0.4f;
                Matrix.scaleM(this.mvpMatrix, 0, 0.4f, scale, 1.0f);
            } else {
                float scale = (float)this.viewHeight / (float)this.viewWidth * 0.4f;
                Matrix.scaleM(this.mvpMatrix, 0, scale, 0.4f, 1.0f);
            }
            GLES20.glUniformMatrix4fv(this.matrixLocation, 1, false, this.mvpMatrix, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.hingeTexture);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 12, 6);
            GLES20.glUseProgram(this.activeProgram);
            GLES20.glDisable(GLES20.GL_BLEND);
        } else if (Settings2.controlsAlpha > 0.0f) {
            GLES20.glUseProgram(this.fadeProgram);
            // 24 is the first vertex index past the 24 vertices this class fills.
            this.glView.touchControls.draw(24, this.glView.frameCount);
            GLES20.glUseProgram(this.activeProgram);
        }
        if (this.glView.menuVisible) {
            GLES20.glUseProgram(this.overlayProgram);
            this.glView.menuOverlay.draw(this.mvpMatrix, this.matrixLocation, this.overlayAlphaLocation, 180);
            GLES20.glUseProgram(this.activeProgram);
        }
        // The new alpha reaches the fade program after the controls were drawn, so it shows from
        // the next frame. The uniform is left alone when controlsAlpha is 0.2 or less, yet the
        // flag is cleared either way.
        if (this.glView.alphaChanged) {
            if (Settings2.controlsAlpha > 0.2f) {
                GLES20.glUseProgram(this.fadeProgram);
                GLES20.glUniform1f(this.fadeAlphaLocation, this.glView.menuVisible ? 0.2f : Settings2.controlsAlpha);
            }
            this.glView.alphaChanged = false;
        }
        // The save icon takes priority over the fast-forward icon. On the first frame past the
        // deadline the flag is cleared and nothing is drawn.
        if (this.showHint) {
            if (System.currentTimeMillis() < this.hintDeadline) {
                // The viewport is a square a tenth of the shorter side, centred 8 pixels below the
                // top edge. On 1920x1080 it is 108 pixels at x 906 and y 1080-116 = 964, because
                // viewport y counts from the bottom.
                int iconSize = this.viewWidth < this.viewHeight ? this.viewWidth / 10 : this.viewHeight / 10;
                GLES20.glViewport((this.viewWidth - iconSize) / 2, this.viewHeight - (iconSize + 8), iconSize, iconSize);
                GLES20.glUseProgram(this.overlayProgram);
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glUniform1f(this.overlayAlphaLocation, 1.0f);
                Matrix.setIdentityM(this.mvpMatrix, 0);
                Matrix.rotateM(this.mvpMatrix, 0, this.spinAngle, 0.0f, 0.0f, 1.0f);
                this.spinAngle -= 2.0f;
                GLES20.glUniformMatrix4fv(this.matrixLocation, 1, false, this.mvpMatrix, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.savingTexture);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 12, 6);
                GLES20.glUseProgram(this.activeProgram);
                GLES20.glDisable(GLES20.GL_BLEND);
                GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
            } else {
                this.showHint = false;
            }
        } else if (Settings2.fastForward && Settings2.showFastForwardIcon && loadingState <= 0 && !this.glView.menuVisible) {
            int iconSize = this.viewWidth < this.viewHeight ? this.viewWidth / 10 : this.viewHeight / 10;
            GLES20.glViewport((this.viewWidth - iconSize) / 2, this.viewHeight - (iconSize + 8), iconSize, iconSize);
            GLES20.glUseProgram(this.overlayProgram);
            GLES20.glEnable(GLES20.GL_BLEND);
            // The alpha min(|sin(spinAngle)|+0.2, 1) pulses between 0.2 and 1; at spinAngle pi/2
            // the sum 1.2 is clamped to 1.
            this.spinAngle += 0.05f;
            float alpha2 = (float)Math.min(Math.abs(Math.sin(this.spinAngle)) + 0.2f, 1.0);
            GLES20.glUniform1f(this.overlayAlphaLocation, alpha2);
            Matrix.setIdentityM(this.mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(this.matrixLocation, 1, false, this.mvpMatrix, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.ffwdTexture);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 12, 6);
            GLES20.glUseProgram(this.activeProgram);
            GLES20.glDisable(GLES20.GL_BLEND);
            // Restores the full-view viewport that the screen draws of the next frame assume.
            GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Runs after onSurfaceCreated with the new size. It writes two identical full-view quads at
     * byte offsets 96 (vertices 12 to 17) and 144 (vertices 18 to 23) and makes a new
     * ScreenLayout. The screen quads are left to updateLayout on the next frame.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        this.checkGlError("init");
        this.viewWidth = width;
        this.viewHeight = height;
        // Falls back to the activity's application context when the view holds none, since the
        // layout and texture code below need one.
        if (this.glView.context == null) {
            this.glView.context = this.glView.activity.getApplicationContext();
        }
        float[] verts = new float[12];
        // Same corner order as the screen quads in updateLayout, spanning the whole NDC range from
        // -1 to 1.
        verts[0] = -1.0f;
        verts[1] = 1.0f;
        verts[2] = -1.0f;
        verts[3] = -1.0f;
        verts[4] = 1.0f;
        verts[5] = -1.0f;
        verts[6] = -1.0f;
        verts[7] = 1.0f;
        verts[8] = 1.0f;
        verts[9] = -1.0f;
        verts[10] = 1.0f;
        verts[11] = 1.0f;
        FloatBuffer buf = ByteBuffer.allocateDirect(verts.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buf.put(verts);
        ((Buffer) buf).flip();
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 96, 48, buf);
        verts = new float[12];
        verts[0] = -1.0f;
        verts[1] = 1.0f;
        verts[2] = -1.0f;
        verts[3] = -1.0f;
        verts[4] = 1.0f;
        verts[5] = -1.0f;
        verts[6] = -1.0f;
        verts[7] = 1.0f;
        verts[8] = 1.0f;
        verts[9] = -1.0f;
        verts[10] = 1.0f;
        verts[11] = 1.0f;
        buf = ByteBuffer.allocateDirect(verts.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buf.put(verts);
        ((Buffer) buf).flip();
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 144, 48, buf);
        this.displayLayout = new ScreenLayout(this.glView.context, width, height);
        this.needsLayout = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Fade program: plain vertex shader with the alpha fragment shader. Its ufAlpha scales
        // texture alpha and starts at controlsAlpha. A link result of 0 ends setup here, as it
        // does for each program below.
        this.fadeProgram = ShaderUtils.linkProgram("attribute vec2 aPosition;\nattribute vec2 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n  gl_Position = vec4(aPosition.xy, 0.0, 1.0);\n  vTextureCoord = aTextureCoord;\n}\n", "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform float ufAlpha;\nuniform sampler2D sTexture;\nvoid main() {\n  vec4 col = texture2D(sTexture, vTextureCoord);\n  gl_FragColor = vec4(col.rgb, col.a*ufAlpha);\n}\n");
        if (this.fadeProgram == 0) {
            return;
        }
        GLES20.glUseProgram(this.fadeProgram);
        this.fadeAlphaLocation = GLES20.glGetUniformLocation(this.fadeProgram, "ufAlpha");
        if (this.texCoordLocation == -1) {
            throw new RuntimeException("Could not get uniform location for ufAlpha");
        }
        GLES20.glUniform1f(this.fadeAlphaLocation, Settings2.controlsAlpha);
        this.grayProgram = ShaderUtils.linkProgram("attribute vec2 aPosition;\nattribute vec2 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n  gl_Position = vec4(aPosition.xy, 0.0, 1.0);\n  vTextureCoord = aTextureCoord;\n}\n", "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform sampler2D sTexture;\nvoid main() {\n  vec3 col = texture2D(sTexture, vTextureCoord).xyz ;\n  float Y = dot(vec3(0.299, 0.587, 0.114), col);\n  vec3 sc = vec3(0.191, -0.054, -0.221);\n  col = sc + Y;\n  col = col * 0.4;\n  gl_FragColor.rgb = col;\n}\n");
        if (this.grayProgram == 0) {
            return;
        }
        // Overlay program: the matrix vertex shader with the alpha fragment shader. Its matrix and
        // alpha locations serve every overlay and the menu.
        this.overlayProgram = ShaderUtils.linkProgram("attribute vec2 aPosition;\nattribute vec2 aTextureCoord;\nuniform mat4 uMatrixMvPr;\nvarying vec2 vTextureCoord;\nvoid main() {\n  gl_Position = vec4(aPosition.xy, 0.0, 1.0) * uMatrixMvPr;\n  vTextureCoord = aTextureCoord;\n}\n", "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform float ufAlpha;\nuniform sampler2D sTexture;\nvoid main() {\n  vec4 col = texture2D(sTexture, vTextureCoord);\n  gl_FragColor = vec4(col.rgb, col.a*ufAlpha);\n}\n");
        if (this.overlayProgram == 0) {
            return;
        }
        GLES20.glUseProgram(this.overlayProgram);
        this.matrixLocation = GLES20.glGetUniformLocation(this.overlayProgram, "uMatrixMvPr");
        this.overlayAlphaLocation = GLES20.glGetUniformLocation(this.overlayProgram, "ufAlpha");
        this.normalProgram = ShaderUtils.linkProgram("attribute vec2 aPosition;\nattribute vec2 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n  gl_Position = vec4(aPosition.xy, 0.0, 1.0);\n  vTextureCoord = aTextureCoord;\n}\n", "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform sampler2D sTexture;\nvoid main() {\n  gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n");
        if (this.normalProgram == 0) {
            return;
        }
        // A filter program is fetched only when the filter mode uses a shader; a 0 result ends
        // setup.
        if (ShaderUtils.usesShaderFilter(Settings2.filterMode) && (this.modeProgram = ShaderUtils.getFilterProgram(Settings2.filterMode)) == 0) {
            return;
        }
        GLES20.glUseProgram(this.normalProgram);
        this.activeProgram = this.normalProgram;
        // The attribute locations are read from the plain program, and the attribute arrays are
        // set up once for the shared buffer rather than per program.
        this.posLocation = GLES20.glGetAttribLocation(this.activeProgram, "aPosition");
        this.checkGlError("glGetAttribLocation aPosition");
        if (this.posLocation == -1) {
            throw new RuntimeException("Could not get attrib location for aPosition");
        }
        this.texCoordLocation = GLES20.glGetAttribLocation(this.activeProgram, "aTextureCoord");
        this.checkGlError("glGetAttribLocation aTextureCoord");
        if (this.texCoordLocation == -1) {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        int[] textures = new int[1];
        // One name per call, reusing the same one-element array.
        GLES20.glGenTextures(1, textures, 0);
        this.topScreenTexture = textures[0];
        GLES20.glGenTextures(1, textures, 0);
        this.bottomScreenTexture = textures[0];
        GLES20.glGenTextures(1, textures, 0);
        this.loadingTexture = textures[0];
        GLES20.glGenTextures(1, textures, 0);
        this.loadingBgTexture = textures[0];
        GLES20.glGenTextures(1, textures, 0);
        this.loadingProgressTexture = textures[0];
        GLES20.glGenTextures(1, textures, 0);
        this.loadingPointerTexture = textures[0];
        GLES20.glGenTextures(1, textures, 0);
        this.savingTexture = textures[0];
        GLES20.glGenTextures(1, textures, 0);
        this.ffwdTexture = textures[0];
        GLES20.glGenTextures(1, textures, 0);
        this.hingeTexture = textures[0];
        if (Settings2.lowResTextures) {
            DebugLog.loadTexture(this.glView.context, R.raw.loading_low, this.loadingTexture);
            DebugLog.loadTexture(this.glView.context, R.raw.loading_bg_low, this.loadingBgTexture);
            DebugLog.loadTexture(this.glView.context, R.raw.loading_progress_low, this.loadingProgressTexture);
            DebugLog.loadTexture(this.glView.context, R.raw.loading_pointer_low, this.loadingPointerTexture);
            DebugLog.loadTexture(this.glView.context, R.raw.hinge_screen_low, this.hingeTexture);
        } else {
            DebugLog.loadTexture(this.glView.context, R.raw.loading, this.loadingTexture);
            DebugLog.loadTexture(this.glView.context, R.raw.loading_bg, this.loadingBgTexture);
            DebugLog.loadTexture(this.glView.context, R.raw.loading_progress, this.loadingProgressTexture);
            DebugLog.loadTexture(this.glView.context, R.raw.loading_pointer, this.loadingPointerTexture);
            DebugLog.loadTexture(this.glView.context, R.raw.hinge_screen, this.hingeTexture);
        }
        DebugLog.loadTexture(this.glView.context, R.raw.saving, this.savingTexture);
        DebugLog.loadTexture(this.glView.context, R.raw.ffwd_tex, this.ffwdTexture);
        // Same rule as resetFrameState: linear for filter modes 1 and 4, nearest otherwise.
        int filter = Settings2.filterMode == 1 || Settings2.filterMode == 4 ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.topScreenTexture);
        // Null data allocates 256x256 storage without contents: 8 bits per RGBA channel, or RGB
        // 5-6-5 when use16BitColor is set.
        if (!Settings2.use16BitColor) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 256, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        } else {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 256, 256, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, null);
        }
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.bottomScreenTexture);
        if (!Settings2.use16BitColor) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 256, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        } else {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 256, 256, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, null);
        }
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        DraSticJNI.clearScreens(this.topScreenTexture, this.bottomScreenTexture);
        // The 512x512 offscreen target is always linear and attached as colour attachment 0. It is
        // cleared once, then the default framebuffer is restored and cleared too.
        if (ShaderUtils.isTwoPassFilter(Settings2.filterMode)) {
            GLES20.glGenTextures(1, textures, 0);
            this.bottomFbTexture = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.bottomFbTexture);
            if (!Settings2.use16BitColor) {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 512, 512, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            } else {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 512, 512, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, null);
            }
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            int[] framebuffers = new int[1];
            GLES20.glGenFramebuffers(1, framebuffers, 0);
            this.framebuffer = framebuffers[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.bottomFbTexture, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        this.vertexBuffer = buffers[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBuffer);
        // Allocates the whole 4224 bytes without data; uploadTexCoords, onSurfaceChanged and
        // updateLayout then fill their ranges.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4224, null, GLES20.GL_STATIC_DRAW);
        this.uploadTexCoords(false);
        GLES20.glEnableVertexAttribArray(this.posLocation);
        // Stride 0 with offsets 0 and 2112 pairs position i with texture coordinate i.
        GLES20.glVertexAttribPointer(this.posLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, 2112);
        // The blend function is set once here and the enable is undone at once. Later
        // glEnable(GL_BLEND) calls reuse this source-alpha, one-minus-source-alpha mix.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        this.glView.startTime = SystemClock.uptimeMillis();
        this.glView.frameCount = 0;
        this.glView.fpsAverage = 0.0f;
        this.showHint = false;
        // Applies the saved display mode last; this sets needsLayout so the first frame builds the
        // screen quads.
        this.setDisplayMode(Settings2.getDisplayMode(this.glView.context));
    }
}
