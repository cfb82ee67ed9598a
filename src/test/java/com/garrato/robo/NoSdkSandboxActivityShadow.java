package com.garrato.robo;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * SDK 34+ ActivityThread.performLaunchActivity() (reached through LocalActivityManager.startActivity)
 * asks SdkSandboxActivityAuthority whether the intent is an SDK-sandbox activity; under Robolectric
 * that needs ActivityThread.mSystemContext (null) and IPackageManager.getSdkSandboxPackageName()
 * (unsupported). An app's own child activities never are, so answer false.
 */
@Implements(
        className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
        isInAndroidSdk = false,
        minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class NoSdkSandboxActivityShadow {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
