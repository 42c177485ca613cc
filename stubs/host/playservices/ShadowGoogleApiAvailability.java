/* Host stand-in for the device's Google Play services: a Robolectric shadow named in
   src/test/resources/robolectric.properties. The app's real play-services-base runs around it. */
package playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    /** What the device answers; a test may set another ConnectionResult code and must reset it. */
    public static int availability = ConnectionResult.SUCCESS;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Ignores the context; the real method inspects the device's installed Play services.
        return availability;
    }
}
