// Stand-in for outside code: the device's OpenGL ES (GL10, GL11, GL11Ext) for tests and the start
// example. It draws nothing; it records each call and hands out texture names.
package gl;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Every GL call is added to {@link #calls} as its name and arguments, e.g. "glViewport(0, 0, 800,
 * 480)" or "glMultMatrixf([1.0, 0.0, ...], 0)". glGenTextures gives 1, 2, 3, ... in turn; every
 * other query gives 0, false or "" and leaves its output arrays as they are.
 */
public class RecordingGL implements GL10, GL11, GL11Ext {
    public final List<String> calls = new ArrayList<>();
    private int nextTexture = 1;

    /** How many recorded calls have this name. */
    public int count(String name) {
        int n = 0;
        for (String call : calls) if (call.startsWith(name + "(")) n++;
        return n;
    }

    private int record(String name, Object... args) {
        String text = Arrays.deepToString(args);
        calls.add(name + "(" + text.substring(1, text.length() - 1) + ")");
        return 0;
    }

    /**
     * Only this call and its IntBuffer form write output here. Names start at 1 and grow by one
     * per texture.
     */
    public void glGenTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) textures[offset + i] = nextTexture++;
        record("glGenTextures", n, textures, offset);
    }

    public void glGenTextures(int n, IntBuffer textures) {
        for (int i = 0; i < n; i++) textures.put(textures.position() + i, nextTexture++);
        record("glGenTextures", n, textures);
    }

    public void glActiveTexture(int a) { record("glActiveTexture", a); }
    public void glAlphaFunc(int a, float b) { record("glAlphaFunc", a, b); }
    public void glAlphaFuncx(int a, int b) { record("glAlphaFuncx", a, b); }
    public void glBindBuffer(int a, int b) { record("glBindBuffer", a, b); }
    public void glBindTexture(int a, int b) { record("glBindTexture", a, b); }
    public void glBlendFunc(int a, int b) { record("glBlendFunc", a, b); }
    public void glBufferData(int a, int b, Buffer c, int d) { record("glBufferData", a, b, c, d); }
    public void glBufferSubData(int a, int b, int c, Buffer d) { record("glBufferSubData", a, b, c, d); }
    public void glClear(int a) { record("glClear", a); }
    public void glClearColor(float a, float b, float c, float d) { record("glClearColor", a, b, c, d); }
    public void glClearColorx(int a, int b, int c, int d) { record("glClearColorx", a, b, c, d); }
    public void glClearDepthf(float a) { record("glClearDepthf", a); }
    public void glClearDepthx(int a) { record("glClearDepthx", a); }
    public void glClearStencil(int a) { record("glClearStencil", a); }
    public void glClientActiveTexture(int a) { record("glClientActiveTexture", a); }
    public void glClipPlanef(int a, float[] b, int c) { record("glClipPlanef", a, b, c); }
    public void glClipPlanef(int a, FloatBuffer b) { record("glClipPlanef", a, b); }
    public void glClipPlanex(int a, int[] b, int c) { record("glClipPlanex", a, b, c); }
    public void glClipPlanex(int a, IntBuffer b) { record("glClipPlanex", a, b); }
    public void glColor4f(float a, float b, float c, float d) { record("glColor4f", a, b, c, d); }
    public void glColor4ub(byte a, byte b, byte c, byte d) { record("glColor4ub", a, b, c, d); }
    public void glColor4x(int a, int b, int c, int d) { record("glColor4x", a, b, c, d); }
    public void glColorMask(boolean a, boolean b, boolean c, boolean d) { record("glColorMask", a, b, c, d); }
    public void glColorPointer(int a, int b, int c, int d) { record("glColorPointer", a, b, c, d); }
    public void glColorPointer(int a, int b, int c, Buffer d) { record("glColorPointer", a, b, c, d); }
    public void glCompressedTexImage2D(int a, int b, int c, int d, int e, int f, int g, Buffer h) { record("glCompressedTexImage2D", a, b, c, d, e, f, g, h); }
    public void glCompressedTexSubImage2D(int a, int b, int c, int d, int e, int f, int g, int h, Buffer i) { record("glCompressedTexSubImage2D", a, b, c, d, e, f, g, h, i); }
    public void glCopyTexImage2D(int a, int b, int c, int d, int e, int f, int g, int h) { record("glCopyTexImage2D", a, b, c, d, e, f, g, h); }
    public void glCopyTexSubImage2D(int a, int b, int c, int d, int e, int f, int g, int h) { record("glCopyTexSubImage2D", a, b, c, d, e, f, g, h); }
    public void glCullFace(int a) { record("glCullFace", a); }
    public void glCurrentPaletteMatrixOES(int a) { record("glCurrentPaletteMatrixOES", a); }
    public void glDeleteBuffers(int a, int[] b, int c) { record("glDeleteBuffers", a, b, c); }
    public void glDeleteBuffers(int a, IntBuffer b) { record("glDeleteBuffers", a, b); }
    /**
     * nextTexture only grows, so a deleted name is never handed out again here. In OpenGL ES a
     * deleted name becomes unused, and glGenTextures may return it again.
     */
    public void glDeleteTextures(int a, int[] b, int c) { record("glDeleteTextures", a, b, c); }
    public void glDeleteTextures(int a, IntBuffer b) { record("glDeleteTextures", a, b); }
    public void glDepthFunc(int a) { record("glDepthFunc", a); }
    public void glDepthMask(boolean a) { record("glDepthMask", a); }
    public void glDepthRangef(float a, float b) { record("glDepthRangef", a, b); }
    public void glDepthRangex(int a, int b) { record("glDepthRangex", a, b); }
    public void glDisable(int a) { record("glDisable", a); }
    public void glDisableClientState(int a) { record("glDisableClientState", a); }
    public void glDrawArrays(int a, int b, int c) { record("glDrawArrays", a, b, c); }
    public void glDrawElements(int a, int b, int c, int d) { record("glDrawElements", a, b, c, d); }
    public void glDrawElements(int a, int b, int c, Buffer d) { record("glDrawElements", a, b, c, d); }
    public void glDrawTexfOES(float a, float b, float c, float d, float e) { record("glDrawTexfOES", a, b, c, d, e); }
    public void glDrawTexfvOES(float[] a, int b) { record("glDrawTexfvOES", a, b); }
    public void glDrawTexfvOES(FloatBuffer a) { record("glDrawTexfvOES", a); }
    public void glDrawTexiOES(int a, int b, int c, int d, int e) { record("glDrawTexiOES", a, b, c, d, e); }
    public void glDrawTexivOES(int[] a, int b) { record("glDrawTexivOES", a, b); }
    public void glDrawTexivOES(IntBuffer a) { record("glDrawTexivOES", a); }
    public void glDrawTexsOES(short a, short b, short c, short d, short e) { record("glDrawTexsOES", a, b, c, d, e); }
    public void glDrawTexsvOES(ShortBuffer a) { record("glDrawTexsvOES", a); }
    public void glDrawTexsvOES(short[] a, int b) { record("glDrawTexsvOES", a, b); }
    public void glDrawTexxOES(int a, int b, int c, int d, int e) { record("glDrawTexxOES", a, b, c, d, e); }
    public void glDrawTexxvOES(int[] a, int b) { record("glDrawTexxvOES", a, b); }
    public void glDrawTexxvOES(IntBuffer a) { record("glDrawTexxvOES", a); }
    public void glEnable(int a) { record("glEnable", a); }
    public void glEnableClientState(int a) { record("glEnableClientState", a); }
    public void glFinish() { record("glFinish"); }
    public void glFlush() { record("glFlush"); }
    public void glFogf(int a, float b) { record("glFogf", a, b); }
    public void glFogfv(int a, float[] b, int c) { record("glFogfv", a, b, c); }
    public void glFogfv(int a, FloatBuffer b) { record("glFogfv", a, b); }
    public void glFogx(int a, int b) { record("glFogx", a, b); }
    public void glFogxv(int a, int[] b, int c) { record("glFogxv", a, b, c); }
    public void glFogxv(int a, IntBuffer b) { record("glFogxv", a, b); }
    public void glFrontFace(int a) { record("glFrontFace", a); }
    public void glFrustumf(float a, float b, float c, float d, float e, float f) { record("glFrustumf", a, b, c, d, e, f); }
    public void glFrustumx(int a, int b, int c, int d, int e, int f) { record("glFrustumx", a, b, c, d, e, f); }
    /**
     * Writes nothing into the array, unlike OpenGL ES, which fills n entries with unused buffer
     * names. The caller is left with whatever the array held before.
     */
    public void glGenBuffers(int a, int[] b, int c) { record("glGenBuffers", a, b, c); }
    public void glGenBuffers(int a, IntBuffer b) { record("glGenBuffers", a, b); }
    public void glGetBooleanv(int a, boolean[] b, int c) { record("glGetBooleanv", a, b, c); }
    public void glGetBooleanv(int a, IntBuffer b) { record("glGetBooleanv", a, b); }
    public void glGetBufferParameteriv(int a, int b, int[] c, int d) { record("glGetBufferParameteriv", a, b, c, d); }
    public void glGetBufferParameteriv(int a, int b, IntBuffer c) { record("glGetBufferParameteriv", a, b, c); }
    public void glGetClipPlanef(int a, float[] b, int c) { record("glGetClipPlanef", a, b, c); }
    public void glGetClipPlanef(int a, FloatBuffer b) { record("glGetClipPlanef", a, b); }
    public void glGetClipPlanex(int a, int[] b, int c) { record("glGetClipPlanex", a, b, c); }
    public void glGetClipPlanex(int a, IntBuffer b) { record("glGetClipPlanex", a, b); }
    /**
     * Always 0, which is GL_NO_ERROR. OpenGL ES instead returns and clears the recorded error
     * flag, so code that checks for GL errors never sees one against this stub.
     */
    public int glGetError() { return record("glGetError"); }
    public void glGetFixedv(int a, int[] b, int c) { record("glGetFixedv", a, b, c); }
    public void glGetFixedv(int a, IntBuffer b) { record("glGetFixedv", a, b); }
    public void glGetFloatv(int a, float[] b, int c) { record("glGetFloatv", a, b, c); }
    public void glGetFloatv(int a, FloatBuffer b) { record("glGetFloatv", a, b); }
    /**
     * The array keeps its old contents, while OpenGL ES writes the queried state into it, such as
     * the largest texture size for GL_MAX_TEXTURE_SIZE.
     */
    public void glGetIntegerv(int a, int[] b, int c) { record("glGetIntegerv", a, b, c); }
    public void glGetIntegerv(int a, IntBuffer b) { record("glGetIntegerv", a, b); }
    public void glGetLightfv(int a, int b, float[] c, int d) { record("glGetLightfv", a, b, c, d); }
    public void glGetLightfv(int a, int b, FloatBuffer c) { record("glGetLightfv", a, b, c); }
    public void glGetLightxv(int a, int b, int[] c, int d) { record("glGetLightxv", a, b, c, d); }
    public void glGetLightxv(int a, int b, IntBuffer c) { record("glGetLightxv", a, b, c); }
    public void glGetMaterialfv(int a, int b, float[] c, int d) { record("glGetMaterialfv", a, b, c, d); }
    public void glGetMaterialfv(int a, int b, FloatBuffer c) { record("glGetMaterialfv", a, b, c); }
    public void glGetMaterialxv(int a, int b, int[] c, int d) { record("glGetMaterialxv", a, b, c, d); }
    public void glGetMaterialxv(int a, int b, IntBuffer c) { record("glGetMaterialxv", a, b, c); }
    public void glGetPointerv(int a, Buffer[] b) { record("glGetPointerv", a, b); }
    /**
     * Gives an empty string, while OpenGL ES returns the vendor, renderer, version or extension
     * list named by the argument. Code that searches the extension list here finds none.
     */
    public String glGetString(int a) { record("glGetString", a); return ""; }
    public void glGetTexEnviv(int a, int b, int[] c, int d) { record("glGetTexEnviv", a, b, c, d); }
    public void glGetTexEnviv(int a, int b, IntBuffer c) { record("glGetTexEnviv", a, b, c); }
    public void glGetTexEnvxv(int a, int b, int[] c, int d) { record("glGetTexEnvxv", a, b, c, d); }
    public void glGetTexEnvxv(int a, int b, IntBuffer c) { record("glGetTexEnvxv", a, b, c); }
    public void glGetTexParameterfv(int a, int b, float[] c, int d) { record("glGetTexParameterfv", a, b, c, d); }
    public void glGetTexParameterfv(int a, int b, FloatBuffer c) { record("glGetTexParameterfv", a, b, c); }
    public void glGetTexParameteriv(int a, int b, int[] c, int d) { record("glGetTexParameteriv", a, b, c, d); }
    public void glGetTexParameteriv(int a, int b, IntBuffer c) { record("glGetTexParameteriv", a, b, c); }
    public void glGetTexParameterxv(int a, int b, int[] c, int d) { record("glGetTexParameterxv", a, b, c, d); }
    public void glGetTexParameterxv(int a, int b, IntBuffer c) { record("glGetTexParameterxv", a, b, c); }
    public void glHint(int a, int b) { record("glHint", a, b); }
    public boolean glIsBuffer(int a) { record("glIsBuffer", a); return false; }
    /**
     * Always false, while OpenGL ES reports whether the capability was last enabled or disabled.
     * The glEnable and glDisable calls recorded above change nothing that is read back.
     */
    public boolean glIsEnabled(int a) { record("glIsEnabled", a); return false; }
    /**
     * Always false, while OpenGL ES gives true for a generated name once it has been bound. The
     * names handed out by glGenTextures are therefore never reported as textures here.
     */
    public boolean glIsTexture(int a) { record("glIsTexture", a); return false; }
    public void glLightModelf(int a, float b) { record("glLightModelf", a, b); }
    public void glLightModelfv(int a, float[] b, int c) { record("glLightModelfv", a, b, c); }
    public void glLightModelfv(int a, FloatBuffer b) { record("glLightModelfv", a, b); }
    public void glLightModelx(int a, int b) { record("glLightModelx", a, b); }
    public void glLightModelxv(int a, int[] b, int c) { record("glLightModelxv", a, b, c); }
    public void glLightModelxv(int a, IntBuffer b) { record("glLightModelxv", a, b); }
    public void glLightf(int a, int b, float c) { record("glLightf", a, b, c); }
    public void glLightfv(int a, int b, float[] c, int d) { record("glLightfv", a, b, c, d); }
    public void glLightfv(int a, int b, FloatBuffer c) { record("glLightfv", a, b, c); }
    public void glLightx(int a, int b, int c) { record("glLightx", a, b, c); }
    public void glLightxv(int a, int b, int[] c, int d) { record("glLightxv", a, b, c, d); }
    public void glLightxv(int a, int b, IntBuffer c) { record("glLightxv", a, b, c); }
    public void glLineWidth(float a) { record("glLineWidth", a); }
    public void glLineWidthx(int a) { record("glLineWidthx", a); }
    public void glLoadIdentity() { record("glLoadIdentity"); }
    public void glLoadMatrixf(float[] a, int b) { record("glLoadMatrixf", a, b); }
    public void glLoadMatrixf(FloatBuffer a) { record("glLoadMatrixf", a); }
    public void glLoadMatrixx(int[] a, int b) { record("glLoadMatrixx", a, b); }
    public void glLoadMatrixx(IntBuffer a) { record("glLoadMatrixx", a); }
    public void glLoadPaletteFromModelViewMatrixOES() { record("glLoadPaletteFromModelViewMatrixOES"); }
    public void glLogicOp(int a) { record("glLogicOp", a); }
    public void glMaterialf(int a, int b, float c) { record("glMaterialf", a, b, c); }
    public void glMaterialfv(int a, int b, float[] c, int d) { record("glMaterialfv", a, b, c, d); }
    public void glMaterialfv(int a, int b, FloatBuffer c) { record("glMaterialfv", a, b, c); }
    public void glMaterialx(int a, int b, int c) { record("glMaterialx", a, b, c); }
    public void glMaterialxv(int a, int b, int[] c, int d) { record("glMaterialxv", a, b, c, d); }
    public void glMaterialxv(int a, int b, IntBuffer c) { record("glMaterialxv", a, b, c); }
    public void glMatrixIndexPointerOES(int a, int b, int c, int d) { record("glMatrixIndexPointerOES", a, b, c, d); }
    public void glMatrixIndexPointerOES(int a, int b, int c, Buffer d) { record("glMatrixIndexPointerOES", a, b, c, d); }
    public void glMatrixMode(int a) { record("glMatrixMode", a); }
    public void glMultMatrixf(float[] a, int b) { record("glMultMatrixf", a, b); }
    public void glMultMatrixf(FloatBuffer a) { record("glMultMatrixf", a); }
    public void glMultMatrixx(int[] a, int b) { record("glMultMatrixx", a, b); }
    public void glMultMatrixx(IntBuffer a) { record("glMultMatrixx", a); }
    public void glMultiTexCoord4f(int a, float b, float c, float d, float e) { record("glMultiTexCoord4f", a, b, c, d, e); }
    public void glMultiTexCoord4x(int a, int b, int c, int d, int e) { record("glMultiTexCoord4x", a, b, c, d, e); }
    public void glNormal3f(float a, float b, float c) { record("glNormal3f", a, b, c); }
    public void glNormal3x(int a, int b, int c) { record("glNormal3x", a, b, c); }
    public void glNormalPointer(int a, int b, int c) { record("glNormalPointer", a, b, c); }
    public void glNormalPointer(int a, int b, Buffer c) { record("glNormalPointer", a, b, c); }
    public void glOrthof(float a, float b, float c, float d, float e, float f) { record("glOrthof", a, b, c, d, e, f); }
    public void glOrthox(int a, int b, int c, int d, int e, int f) { record("glOrthox", a, b, c, d, e, f); }
    public void glPixelStorei(int a, int b) { record("glPixelStorei", a, b); }
    public void glPointParameterf(int a, float b) { record("glPointParameterf", a, b); }
    public void glPointParameterfv(int a, float[] b, int c) { record("glPointParameterfv", a, b, c); }
    public void glPointParameterfv(int a, FloatBuffer b) { record("glPointParameterfv", a, b); }
    public void glPointParameterx(int a, int b) { record("glPointParameterx", a, b); }
    public void glPointParameterxv(int a, int[] b, int c) { record("glPointParameterxv", a, b, c); }
    public void glPointParameterxv(int a, IntBuffer b) { record("glPointParameterxv", a, b); }
    public void glPointSize(float a) { record("glPointSize", a); }
    public void glPointSizePointerOES(int a, int b, Buffer c) { record("glPointSizePointerOES", a, b, c); }
    public void glPointSizex(int a) { record("glPointSizex", a); }
    public void glPolygonOffset(float a, float b) { record("glPolygonOffset", a, b); }
    public void glPolygonOffsetx(int a, int b) { record("glPolygonOffsetx", a, b); }
    public void glPopMatrix() { record("glPopMatrix"); }
    public void glPushMatrix() { record("glPushMatrix"); }
    /**
     * No pixels are written into the buffer, unlike OpenGL ES, which copies the given framebuffer
     * region into it.
     */
    public void glReadPixels(int a, int b, int c, int d, int e, int f, Buffer g) { record("glReadPixels", a, b, c, d, e, f, g); }
    public void glRotatef(float a, float b, float c, float d) { record("glRotatef", a, b, c, d); }
    public void glRotatex(int a, int b, int c, int d) { record("glRotatex", a, b, c, d); }
    public void glSampleCoverage(float a, boolean b) { record("glSampleCoverage", a, b); }
    public void glSampleCoveragex(int a, boolean b) { record("glSampleCoveragex", a, b); }
    public void glScalef(float a, float b, float c) { record("glScalef", a, b, c); }
    public void glScalex(int a, int b, int c) { record("glScalex", a, b, c); }
    public void glScissor(int a, int b, int c, int d) { record("glScissor", a, b, c, d); }
    public void glShadeModel(int a) { record("glShadeModel", a); }
    public void glStencilFunc(int a, int b, int c) { record("glStencilFunc", a, b, c); }
    public void glStencilMask(int a) { record("glStencilMask", a); }
    public void glStencilOp(int a, int b, int c) { record("glStencilOp", a, b, c); }
    public void glTexCoordPointer(int a, int b, int c, int d) { record("glTexCoordPointer", a, b, c, d); }
    public void glTexCoordPointer(int a, int b, int c, Buffer d) { record("glTexCoordPointer", a, b, c, d); }
    public void glTexEnvf(int a, int b, float c) { record("glTexEnvf", a, b, c); }
    public void glTexEnvfv(int a, int b, float[] c, int d) { record("glTexEnvfv", a, b, c, d); }
    public void glTexEnvfv(int a, int b, FloatBuffer c) { record("glTexEnvfv", a, b, c); }
    public void glTexEnvi(int a, int b, int c) { record("glTexEnvi", a, b, c); }
    public void glTexEnviv(int a, int b, int[] c, int d) { record("glTexEnviv", a, b, c, d); }
    public void glTexEnviv(int a, int b, IntBuffer c) { record("glTexEnviv", a, b, c); }
    public void glTexEnvx(int a, int b, int c) { record("glTexEnvx", a, b, c); }
    public void glTexEnvxv(int a, int b, int[] c, int d) { record("glTexEnvxv", a, b, c, d); }
    public void glTexEnvxv(int a, int b, IntBuffer c) { record("glTexEnvxv", a, b, c); }
    public void glTexImage2D(int a, int b, int c, int d, int e, int f, int g, int h, Buffer i) { record("glTexImage2D", a, b, c, d, e, f, g, h, i); }
    public void glTexParameterf(int a, int b, float c) { record("glTexParameterf", a, b, c); }
    public void glTexParameterfv(int a, int b, float[] c, int d) { record("glTexParameterfv", a, b, c, d); }
    public void glTexParameterfv(int a, int b, FloatBuffer c) { record("glTexParameterfv", a, b, c); }
    public void glTexParameteri(int a, int b, int c) { record("glTexParameteri", a, b, c); }
    public void glTexParameteriv(int a, int b, int[] c, int d) { record("glTexParameteriv", a, b, c, d); }
    public void glTexParameteriv(int a, int b, IntBuffer c) { record("glTexParameteriv", a, b, c); }
    public void glTexParameterx(int a, int b, int c) { record("glTexParameterx", a, b, c); }
    public void glTexParameterxv(int a, int b, int[] c, int d) { record("glTexParameterxv", a, b, c, d); }
    public void glTexParameterxv(int a, int b, IntBuffer c) { record("glTexParameterxv", a, b, c); }
    public void glTexSubImage2D(int a, int b, int c, int d, int e, int f, int g, int h, Buffer i) { record("glTexSubImage2D", a, b, c, d, e, f, g, h, i); }
    public void glTranslatef(float a, float b, float c) { record("glTranslatef", a, b, c); }
    public void glTranslatex(int a, int b, int c) { record("glTranslatex", a, b, c); }
    public void glVertexPointer(int a, int b, int c, int d) { record("glVertexPointer", a, b, c, d); }
    public void glVertexPointer(int a, int b, int c, Buffer d) { record("glVertexPointer", a, b, c, d); }
    public void glViewport(int a, int b, int c, int d) { record("glViewport", a, b, c, d); }
    public void glWeightPointerOES(int a, int b, int c, int d) { record("glWeightPointerOES", a, b, c, d); }
    public void glWeightPointerOES(int a, int b, int c, Buffer d) { record("glWeightPointerOES", a, b, c, d); }
}
