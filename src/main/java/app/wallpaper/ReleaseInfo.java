package app.wallpaper;

// Release metadata read from the update feed.
public record ReleaseInfo(long versionCode, String versionName, String sha256) {}
