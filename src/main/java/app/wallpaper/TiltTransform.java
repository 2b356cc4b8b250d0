/*
 * Everything is computed once in the constructor, and all fields are final. A changed angle, size
 * or preset needs a new instance.
 */
package app.wallpaper;

// Precomputes the tilt transform for a pitch/roll pair: a 2x3 matrix, the
// plate offset, its projection at a distance of 320px, and the blur amounts
// taken from the preset.
public final class TiltTransform {
    public final float m00, m01, m02;
    public final float m10, m11, m12;
    public final float originX, originY, originZ;
    public final float blurX, blurY, spread;

    public final float vecX, vecY, vecZ;

    public TiltTransform(float angleX, float angleY, float widthPx, float heightPx, BlurPreset preset) {
        // Non-finite angles or non-positive sizes would turn the trigonometry and the divisions by
        // heightPx into NaN or infinity.
        if (!Float.isFinite(angleX) || !Float.isFinite(angleY)
                || !Float.isFinite(widthPx) || widthPx <= 0f
                || !Float.isFinite(heightPx) || heightPx <= 0f) {
            throw new IllegalArgumentException(
                    "Finite angles and positive screen dimensions required");
        }
        // direction is the sign of angleX, with 0 counted as positive; for example, -30 gives -1
        // and a 30 degree fold.
        float direction = angleX == 0f ? 1f : angleX / Math.abs(angleX);
        // The fold is capped at 90 degrees, so both cosine and sine stay within [0, 1].
        double foldAngle = Math.min(90.0, Math.abs(angleX));
        double foldRadians = Math.toRadians(foldAngle);
        float cosine = (float) Math.cos(foldRadians);
        float sine = (float) Math.sin(foldRadians);

        float pitchToRoll = direction;
        float rollToPitch = 0f;
        float hingeU = 0.5f * (Math.abs(pitchToRoll)
                + Math.abs(rollToPitch) / heightPx);
        float cosineMinusOne = cosine - 1f;

        this.m00 = pitchToRoll * pitchToRoll * cosineMinusOne + 1f;
        this.m01 = pitchToRoll * rollToPitch * cosineMinusOne;
        this.m02 = pitchToRoll * hingeU * cosineMinusOne;
        this.m10 = this.m01;
        this.m11 = rollToPitch * cosineMinusOne + 1f;
        this.m12 = hingeU * rollToPitch * cosineMinusOne;

        this.vecX = pitchToRoll * sine * widthPx;
        this.vecY = rollToPitch * sine * widthPx;
        this.vecZ = hingeU * sine * widthPx;

        // The pitch blur uses the absolute angle with a 90 degree limit, and copySign restores the
        // sign. With DEFAULT at 57 degrees, progress is (57-14)/86 = 0.5, sin 45° ≈ 0.707, and
        // 0.68 × 0.707 ≈ 0.48 times widthPx.
        float maxX = preset.pitchBlur.range(Math.abs(angleX), 90f) * widthPx;
        this.blurX = Math.copySign(maxX, angleX);
        this.blurY = Math.copySign(preset.rollBlur.range(Math.abs(angleY), 25f) * widthPx, angleY);
        this.spread = Math.abs(this.blurY) * 0.5f / heightPx
                + maxX * 0.5f;

        float camera = 320f;
        // The offsets are divided by the fixed camera distance of 320; when vecZ is 0, originZ
        // stays 1.
        this.originX = -vecX / camera;
        this.originY = -vecY / camera;
        this.originZ = 1f - vecZ / camera;
    }

}
