package android.app.wallpaper;

/**
 * The host's, not the app's: Robolectric 4.18.1's wallpaper shadow names this class of a later
 * SDK than 35, and WallpaperManager fails to load without it. Empty on purpose.
 */
public class WallpaperDescription {
}
