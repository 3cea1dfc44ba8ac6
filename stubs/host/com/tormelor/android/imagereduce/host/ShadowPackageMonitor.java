package com.tormelor.android.imagereduce.host;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for the share menu: Android's ShareActionProvider watches for installed and
 * removed packages, a service Robolectric does not offer. No package changes here, so watching
 * does nothing. Named in src/test/resources/robolectric.properties.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

    @Implementation
    protected void register(Context context, Looper thread, boolean externalStorage) {
    }

    @Implementation
    protected void register(Context context, Looper thread, UserHandle user, boolean externalStorage) {
    }

    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }

    /**
     * Never throws, even without a register call, unlike the platform's, which throws when not
     * registered.
     */
    @Implementation
    protected void unregister() {
    }
}
