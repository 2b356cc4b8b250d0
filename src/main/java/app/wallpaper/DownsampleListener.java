/*
 * Shrinks images while ImageDecoder decodes them, so that neither side exceeds maxSize and the
 * aspect ratio is kept, and asks for a software sRGB bitmap.
 */
package app.wallpaper;

import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;

public final class DownsampleListener implements ImageDecoder.OnHeaderDecodedListener {
    public final int maxSize;

    public DownsampleListener(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        int width = imageInfo.getSize().getWidth();
        int height = imageInfo.getSize().getHeight();
        // Scale never exceeds 1, so small images keep their size; for 4000x3000 with maxSize 2048,
        // scale is 0.512 and the target is 2048x1536.
        float scale = Math.min(1.0f, (float) maxSize / Math.max(width, height));
        // max(1, …) stops a very thin image from rounding to a zero width or height.
        imageDecoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
        // ALLOCATOR_SOFTWARE gives a heap bitmap instead of a hardware one.
        imageDecoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        imageDecoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
    }
}
