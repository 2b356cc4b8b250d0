/*
 * The first constructor builds a worker-side task holding a source id, and the second
 * builds a UI-side task holding the decoded Bitmap. The worker task creates the UI task itself and
 * hands it to runOnUiThread, so the two constructors are always used in that order. The view's tag
 * acts as a shared ticket: whoever binds the view sets the tag, and only a matching result is
 * shown.
 */
package app.wallpaper;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.util.Log;
import android.widget.ImageView;

import com.norlalin.solo.MainActivity;

import java.io.IOException;

// Mode 0 decodes a 256px selector thumbnail off the UI thread; mode 1 binds it
// on the UI thread if the view still shows the same wallpaper, else recycles it.
public final class ThumbnailTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int thumbRes;
    public final ImageView view;
    /**
     * Holds a String in mode 0 and a Bitmap in mode 1, and run casts it by mode, so the
     * constructor and the mode must always agree.
     */
    public final Object data;

    public ThumbnailTask(
            MainActivity activity,
            int thumbRes,
            String source,
            ImageView view) {
        mode = 0;
        this.activity = activity;
        this.thumbRes = thumbRes;
        data = source;
        this.view = view;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                String source = (String) data;
                WallpaperRepository settings = activity.settings;
                try {
                    Bitmap thumbnail;
                    // Thumbnail id 0 selects the entry named by source. A bundled resource from
                    // findWallpaper is used when one exists, otherwise settings.loadBitmap at 256.
                    // Any other id is decoded directly as a resource id.
                    if (thumbRes == 0) {
                        WallpaperEntry resource = WallpaperRepository.findWallpaper(source);
                        if (resource == null) {
                            thumbnail = settings.loadBitmap(256, source);
                        } else {
                            thumbnail = WallpaperRepository.decodeScaled(
                                    ImageDecoder.createSource(
                                            settings.resources,
                                            resource.thumbRes),
                                    256);
                        }
                    } else {
                        thumbnail = WallpaperRepository.decodeScaled(
                                ImageDecoder.createSource(
                                        settings.resources,
                                        thumbRes),
                                256);
                    }
                    // The view is not touched here; the bitmap travels to the UI thread inside a
                    // new mode 1 task.
                    activity.runOnUiThread(new ThumbnailTask(
                            activity, thumbRes, view, thumbnail));
                } catch (IOException error) {
                    Log.w("SoloWallpaper", "Thumbnail unavailable: " + source, error);
                }
                return;
            }
            default: {
                Bitmap thumbnail = (Bitmap) data;
                // Nothing else holds the bitmap, so it is recycled when dropped. For example, a
                // view tagged 5 receiving a task for thumbnail 7 frees the bitmap instead of
                // showing it.
                if (activity.isDestroyed()
                        || !Integer.valueOf(thumbRes).equals(view.getTag())) {
                    thumbnail.recycle();
                    return;
                }
                view.setImageBitmap(thumbnail);
                return;
            }
        }
    }

    public ThumbnailTask(
            MainActivity activity,
            int thumbRes,
            ImageView view,
            Bitmap thumbnail) {
        mode = 1;
        this.activity = activity;
        this.thumbRes = thumbRes;
        this.view = view;
        data = thumbnail;
    }
}
