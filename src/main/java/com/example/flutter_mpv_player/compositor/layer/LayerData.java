package com.example.flutter_mpv_player.compositor.layer;

import android.graphics.SurfaceTexture;

import java.util.Map;

public interface LayerData {
    float getAlpha();

    String getCustomFragmentShader();

    String getCustomVertexShader();

    float getHeight();

    String getLayerId();

    boolean getNeedsTextureUpdate();

    String getPredefinedShaderType();

    float getRotation();

    boolean getSelected();

    float getShaderIntensity();

    Map<String, Float> getShaderParams();

    SurfaceTexture getSurfaceTexture();

    int getTextureId();

    boolean getVisible();

    float getWidth();

    float getX();

    float getY();

    boolean hasCustomShader();

    void setTextureId(int i);

    public static final class DefaultImpls {
        /**
         * A layer counts as shaded when either a custom fragment shader or a predefined shader
         * type is a non-empty string; the custom vertex shader alone does not count.
         */
        public static boolean hasCustomShader(LayerData data) {
            CharSequence customFragmentShader = data.getCustomFragmentShader();
            if (customFragmentShader == null || customFragmentShader.length() == 0) {
                CharSequence predefinedShaderType = data.getPredefinedShaderType();
                return !(predefinedShaderType == null || predefinedShaderType.length() == 0);
            }
            return true;
        }

        /**
         * Default behaviour treats every layer as needing a texture update each time.
         */
        public static boolean getNeedsTextureUpdate(LayerData data) {
            return true;
        }
    }
}
