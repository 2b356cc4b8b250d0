/*
 * The OpenGL ES 3 drawing on the renderer's EGL context: one shader program that draws either the
 * three parallax layers (the nearer a layer, the further it moves with the tilt) or the still image
 * moved by the offsets and folded and blurred through a TiltTransform. WallpaperRenderer uploads
 * the textures and fills the sizes; the warp scene's build-up fills the rest of the still
 * texture's mip chain, which the blur samples, once the first level is shown.
 */
package app.wallpaper;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class ParallaxRenderer {
    static final String VERTEX_SHADER = "#version 300 es\n"
            + "layout(location = 0) in vec2 position;\n"
            + "out vec2 uv;\n"
            + "void main() {\n"
            + "  uv = vec2(position.x * 0.5 + 0.5, 0.5 - position.y * 0.5);\n"
            + "  gl_Position = vec4(position, 0.0, 1.0);\n"
            + "}\n";
    static final String FRAGMENT_SHADER = "#version 300 es\n"
            + "precision mediump float;\n"
            + "in vec2 uv;\n"
            + "uniform sampler2D layer0, layer1, layer2;\n"
            + "uniform bool parallax;\n"
            + "uniform vec2 crop, shift;\n"
            + "uniform vec3 foldX, foldY;\n"
            + "uniform float blur;\n"
            + "out vec4 color;\n"
            + "vec2 place(float zoom, float depth) {\n"
            + "  return (uv - 0.5) * crop / zoom + 0.5 + shift * depth;\n"
            + "}\n"
            + "void main() {\n"
            + "  if (parallax) {\n"
            + "    vec4 mid = texture(layer1, place(1.08, 0.6));\n"
            + "    vec4 near = texture(layer2, place(1.12, 1.0));\n"
            + "    vec3 rgb = mix(texture(layer0, place(1.04, 0.3)).rgb, mid.rgb, mid.a);\n"
            + "    color = vec4(mix(rgb, near.rgb, near.a), 1.0);\n"
            + "  } else {\n"
            + "    vec3 p = vec3(place(1.1, 1.0) - 0.5, 1.0);\n"
            + "    color = vec4(textureLod(layer0, vec2(dot(foldX, p), dot(foldY, p)) + 0.5, blur).rgb, 1.0);\n"
            + "  }\n"
            + "}\n";
    /** Largest tilt in degrees that a full offset of 1 stands for in the warp scene. */
    static final float MAX_WARP_ANGLE = 45f;

    public boolean parallax;
    public int layerWidth, layerHeight;
    public final int[] layerTextures = new int[3];
    public int imageTexture, imageWidth, imageHeight, maxLevel, uploadedLevels;
    /** The warp scene's build-up: whether the mip chain is full, and the frames it took of those it may take. */
    public boolean done;
    public int elapsed;
    public int duration = 1;
    public final int program;
    public final FloatBuffer quad;

    public ParallaxRenderer(Context context) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            throw new IllegalStateException("Link: " + GLES20.glGetProgramInfoLog(program));
        }
        GLES20.glUseProgram(program);
        GLES20.glUniform1i(uniform("layer0"), 0);
        GLES20.glUniform1i(uniform("layer1"), 1);
        GLES20.glUniform1i(uniform("layer2"), 2);
        quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(new float[] {-1, -1, 1, -1, -1, 1, 1, 1}).position(0);
        checkGlError("program");
    }

    static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            throw new IllegalStateException("Compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public static void bindTexture(int texture, boolean mipmapped) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                mipmapped ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /** Throws, so that a GL failure reaches the renderer's still fallback. */
    public static void checkGlError(String operation) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new IllegalStateException(operation + ": GL error 0x" + Integer.toHexString(error));
        }
    }

    public void drawParallax(int width, int height, float tiltX, float tiltY) {
        begin(width, height, layerWidth, layerHeight, true);
        GLES20.glUniform2f(uniform("shift"), tiltX * 0.04f, tiltY * 0.04f);
        for (int index = 0; index < 3; index++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, layerTextures[index]);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        draw("drawParallax");
    }

    public void drawWarp(int width, int height, float offsetX, float offsetY, BlurPreset preset) {
        // A new first level (uploadTextures) starts the build-up again.
        if (uploadedLevels <= maxLevel) {
            done = false;
            elapsed = 0;
        }
        TiltTransform transform = new TiltTransform(offsetX * MAX_WARP_ANGLE, offsetY * MAX_WARP_ANGLE,
                width, height, preset);
        begin(width, height, imageWidth, imageHeight, false);
        GLES20.glUniform2f(uniform("shift"), offsetX * 0.04f, offsetY * 0.04f);
        GLES20.glUniform3f(uniform("foldX"), transform.m00, transform.m01, transform.m02);
        GLES20.glUniform3f(uniform("foldY"), transform.m10, transform.m11, transform.m12);
        // The blur spread in pixels picks the mip level whose texels cover about as much.
        float level = (float) (Math.log1p(transform.spread / 16f) / Math.log(2));
        GLES20.glUniform1f(uniform("blur"), Math.min(uploadedLevels - 1, level));
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTexture);
        draw("drawWarp");
    }

    /** Fills the rest of the still texture's mip chain in one step. */
    public void advance() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        bindTexture(imageTexture, true);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAX_LEVEL, maxLevel);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        checkGlError("advance");
        uploadedLevels = maxLevel + 1;
        elapsed++;
        done = true;
    }

    public void release() {
        GLES20.glDeleteTextures(3, layerTextures, 0);
        if (imageTexture != 0) {
            GLES20.glDeleteTextures(1, new int[] {imageTexture}, 0);
        }
        GLES20.glDeleteProgram(program);
    }

    int uniform(String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    /** Center-crops the texture over the surface, as drawStill does. */
    void begin(int width, int height, int textureWidth, int textureHeight, boolean layered) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        GLES20.glUniform1i(uniform("parallax"), layered ? 1 : 0);
        float surfaceAspect = (float) width / height;
        float textureAspect = (float) Math.max(1, textureWidth) / Math.max(1, textureHeight);
        GLES20.glUniform2f(uniform("crop"), Math.min(1f, surfaceAspect / textureAspect),
                Math.min(1f, textureAspect / surfaceAspect));
    }

    void draw(String operation) {
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError(operation);
    }
}
