package com.zennonia.android.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the phone's SigningInfo: the signers set for the installed app where a run set
 * them, and otherwise the platform's own answer, so that the signers of an APK that
 * getPackageArchiveInfo parsed are those of its signature. Registered in robolectric.properties.
 */
@Implements(SigningInfo.class)
public class ApkSigners extends ShadowSigningInfo {
    @RealObject
    private SigningInfo realInfo;

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
        Signature[] set = super.getApkContentsSigners();
        return set != null ? set : reflector(Platform.class, realInfo).getApkContentsSigners();
    }

    @ForType(SigningInfo.class)
    interface Platform {
        @Direct
        Signature[] getApkContentsSigners();
    }
}
