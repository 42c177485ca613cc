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
    private static final String DEVICE_AD_ID = UUID.randomUUID().toString();

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        return new AdvertisingIdClient.Info(DEVICE_AD_ID, false);
    }
}
