/*
 * Stand-in for com.google.ar.sceneform.rendering.Light of Sceneform (not served): a light's
 * settings. Nothing is lit: nothing is drawn.
 */
package com.google.ar.sceneform.rendering;

/**
 * Builder collects the type, colour (white unless set) and shadow flag, and build hands them to
 * the Light, which only stores them.
 */
public class Light {

    /**
     * Only DIRECTIONAL here, whereas Sceneform's Light.Type also has point and spot lights.
     */
    public enum Type { DIRECTIONAL }

    private final Type type;
    private final Color color;
    private final boolean shadowCastingEnabled;

    private Light(Builder builder) {
        type = builder.type;
        color = builder.color;
        shadowCastingEnabled = builder.shadowCastingEnabled;
    }

    public static Builder builder(Type type) {
        return new Builder(type);
    }

    public static final class Builder {

        private final Type type;
        private Color color = new Color(0xFFFFFFFF);
        private boolean shadowCastingEnabled = true;

        private Builder(Type type) {
            this.type = type;
        }

        public Builder setColor(Color color) {
            this.color = color;
            return this;
        }

        public Builder setShadowCastingEnabled(boolean enabled) {
            shadowCastingEnabled = enabled;
            return this;
        }

        public Light build() {
            return new Light(this);
        }
    }
}
