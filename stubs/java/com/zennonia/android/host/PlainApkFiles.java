package com.zennonia.android.host;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's incremental file system check, which Robolectric cannot answer for a
 * file of this machine: every APK file is read with plain file reads, so that
 * PackageManager.getPackageArchiveInfo can parse an APK here. Registered in
 * robolectric.properties.
 */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class PlainApkFiles {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}
