/*
 * Shadows VpnService.Builder: addresses and routes are ignored, and establish opens a new temp
 * file instead of a tun interface, or gives null while refused is set.
 */
package qualenor.ppp.android;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

// Stand-in for the VPN interface device (see README)
@Implements( VpnService.Builder.class )
public class ShadowVpnBuilder {

    public static File device;

    // no interface to give
    public static boolean refused;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(final String address, final int prefixLength) {
        return this.builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(final String address, final int prefixLength) {
        return this.builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if ( refused ) {
            return null;
        }
        device = File.createTempFile( "tun", null );
        device.deleteOnExit();
        return ParcelFileDescriptor.open( device, ParcelFileDescriptor.MODE_READ_WRITE );
    }

}
