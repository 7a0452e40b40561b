package android.app.wallpaper;

/**
 * Test-host stand-in for runs under Robolectric: its ShadowWallpaperManager (4.18.1) names this
 * platform class (API 36) in its fields and methods, but the SDK 35 android-all jar lacks it, so
 * WallpaperManager could not even be initialised. Only the name is needed; on a device the
 * platform's own class wins.
 */
public final class WallpaperDescription {
    /**
     * Nothing ever creates an instance. Only loading the class by name is needed.
     */
    private WallpaperDescription() {
    }
}
