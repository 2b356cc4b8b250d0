/*
 * Live wallpaper service that hands the system a new SoloWallpaperEngine for each engine request.
 */
package com.norlalin.solo;

import app.wallpaper.SoloWallpaperEngine;

import android.service.wallpaper.WallpaperService;

public final class SoloWallpaperService extends WallpaperService {
    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new SoloWallpaperEngine(this);
    }
}
