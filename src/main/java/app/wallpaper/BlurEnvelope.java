/*
 * Maps a tilt angle to a blur amount along a sine curve between minTilt and maxTilt, with all
 * bounds checked once in the constructor.
 */
package app.wallpaper;

public final class BlurEnvelope {
    public final float maxBlur;
    public final float minTilt;
    public final float maxTilt;

    public BlurEnvelope(float maxBlur, float minTilt, float maxTilt) {
        // Requiring maxTilt above minTilt keeps the divisor in range positive.
        if (!Float.isFinite(maxBlur) || !Float.isFinite(minTilt)
                || !Float.isFinite(maxTilt)
                || maxBlur < 0f || maxBlur > BlurPreset.MAX_BLUR
                || minTilt < -BlurPreset.MAX_TILT_LIMIT
                || maxTilt > BlurPreset.MAX_TILT_LIMIT
                || maxTilt <= minTilt) {
            throw new IllegalArgumentException("Invalid blur envelope");
        }
        this.maxBlur = maxBlur;
        this.minTilt = minTilt;
        this.maxTilt = maxTilt;
    }

    public float range(float tilt, float limit) {
        // Progress is clamped to [0, 1], so tilts outside the envelope give 0 or the full-limit
        // value. For example, progress 1 gives maxBlur with limit 90 and about 0.42 × maxBlur with
        // limit 25.
        float progress = (tilt - minTilt) / (maxTilt - minTilt);
        progress = Math.max(0f, Math.min(1f, progress));
        return maxBlur * (float) Math.sin(Math.toRadians(limit) * progress);
    }

}
