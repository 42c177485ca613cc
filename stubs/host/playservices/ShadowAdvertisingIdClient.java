/* Host stand-in for the device's advertising ID service: a Robolectric shadow named in
   src/test/resources/robolectric.properties. The ID is made once per device (per run). */
package playservices;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {
    /** What the device answers; a test may set null (no ID) and must reset it. */
    public static String adId = UUID.randomUUID().toString();

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        // Limit-ad-tracking is fixed at false; the real client reads the device setting.
        return new AdvertisingIdClient.Info(adId, false);
    }
}
