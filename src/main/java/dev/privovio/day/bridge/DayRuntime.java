package dev.privovio.day.bridge;

import android.util.Log;

/**
 * Holds the application context and a main-thread handler for the bridge.
 */
public class DayRuntime {

    public static final android.os.Handler mainHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    public static volatile android.content.Context ctx;

    /** The app-private cache/files directories as path strings, or an
     * empty string on failure. */

        public static String cacheDirPath() { try { return ctx.getCacheDir().getAbsolutePath(); } catch (Exception e) { Log.w("Day", "cacheDirPath failed", e); return ""; } }
        public static String filesDirPath() { try { return ctx.getFilesDir().getAbsolutePath(); } catch (Exception e) { Log.w("Day", "filesDirPath failed", e); return ""; } }

    /** Starts the native core's services; DayActivity calls it once ctx is set. */
    static native void initializeServices();
}
