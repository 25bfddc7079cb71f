package com.galviLin;

// Download and cache settings. The app has no settings screen, so they are fixed.
final class NetworkPrefs {

    static boolean canDownload() {
        return true;
    }

    static boolean isOfflineCacheEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
