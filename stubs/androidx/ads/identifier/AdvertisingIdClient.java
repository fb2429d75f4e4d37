/*
 * Stand-in for androidx.ads:ads-identifier, which no registry here serves. It holds only what
 * AuthManager calls and answers that this device has no advertising-id provider.
 */
package androidx.ads.identifier;

import android.content.Context;

import java.util.concurrent.Future;

public class AdvertisingIdClient {

    public static boolean isAdvertisingIdProviderAvailable(Context context) {
        return false;
    }

    public static Future<Info> getAdvertisingIdInfo(Context context) {
        throw new IllegalStateException("no advertising id provider on this device");
    }

    public static class Info {

        public String getId() {
            return null;
        }
    }
}
