/*
 * Loads a native library once during class initialization, catching any failure so callers can
 * check isLibraryLoaded before using the native applyPatch, which takes old, diff and new file
 * paths.
 */
package com.nd.sdp.android.increment;

public final class AppFactoryApplyPatch {
  private static final boolean libraryLoaded;
  static {
    boolean result;
    try {
      System.loadLibrary("IncrementalUpdatesAppFactoryXdelta3");
      result = true;
    } catch (Throwable e) {
      result = false;
    }
    libraryLoaded = result;
  }

  public static boolean isLibraryLoaded() {
    return libraryLoaded;
  }

  public static native int applyPatch(String oldPathName, String diffPathName, String newPathName);
}
