package com.hzy.libp7zip;

/**
 * Stand-in for AndroidP7zip's P7ZipApi (com.hzy:libp7zip, not served by any reachable registry):
 * the same JNI declaration, backed by native library "p7zip" where it is installed. Where the
 * library is absent the class still loads; calling executeCommand then throws
 * UnsatisfiedLinkError, so callers check MediaUtils.tryLoadLibrary("p7zip") first.
 */
public class P7ZipApi {

    static {
        try {
            System.loadLibrary("p7zip");
        } catch (UnsatisfiedLinkError e) {
            // not installed here
        }
    }

    public static native int executeCommand(String command);
}
