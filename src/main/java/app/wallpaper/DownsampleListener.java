/*
 * Shrinks images while ImageDecoder decodes them, so that neither side exceeds maxSize and the
 * aspect ratio is kept, and asks for a software sRGB bitmap.
 */
package app.wallpaper;

public final class DownsampleListener implements android.graphics.ImageDecoder.OnHeaderDecodedListener {
    public final int maxSize;

    public DownsampleListener(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override // android.graphics.ImageDecoder.OnHeaderDecodedListener
    public final void onHeaderDecoded(android.graphics.ImageDecoder imageDecoder, android.graphics.ImageDecoder.ImageInfo imageInfo, android.graphics.ImageDecoder.Source source) {
        int width = imageInfo.getSize().getWidth();
        int height = imageInfo.getSize().getHeight();
        // Scale never exceeds 1, so small images keep their size; for 4000x3000 with maxSize 2048,
        // scale is 0.512 and the target is 2048x1536.
        float scale = java.lang.Math.min(1.0f, (float) this.maxSize / java.lang.Math.max(width, height));
        // max(1, …) stops a very thin image from rounding to a zero width or height.
        imageDecoder.setTargetSize(java.lang.Math.max(1, java.lang.Math.round(width * scale)), java.lang.Math.max(1, java.lang.Math.round(height * scale)));
        // 1 is ALLOCATOR_SOFTWARE, which gives a heap bitmap instead of a hardware one.
        imageDecoder.setAllocator(1);
        imageDecoder.setTargetColorSpace(android.graphics.ColorSpace.get(android.graphics.ColorSpace.Named.SRGB));
    }
}
