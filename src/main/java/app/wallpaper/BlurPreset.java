/*
 * Pairs a pitch and a roll BlurEnvelope; MAX_BLUR and MAX_TILT_LIMIT are the bounds that
 * BlurEnvelope enforces.
 */
package app.wallpaper;

public final class BlurPreset {
    static final float MAX_BLUR = 3f;
    static final float MAX_TILT_LIMIT = 100f;

    /**
     * Pitch blur starts at 14 degrees and roll blur at 25, and both reach full strength at 100.
     */
    public static final BlurPreset DEFAULT = new BlurPreset(
            new BlurEnvelope(0.68f, 14f, MAX_TILT_LIMIT),
            new BlurEnvelope(0.28f, 25f, MAX_TILT_LIMIT));

    /**
     * A maxBlur of zero makes range return 0 for any tilt.
     */
    public static final BlurPreset NONE = new BlurPreset(
            new BlurEnvelope(0f, 0f, 90f),
            new BlurEnvelope(0f, 0f, 25f));

    public final BlurEnvelope pitchBlur;
    public final BlurEnvelope rollBlur;

    public BlurPreset(BlurEnvelope pitchBlur, BlurEnvelope rollBlur) {
        this.pitchBlur = pitchBlur;
        this.rollBlur = rollBlur;
    }

}
