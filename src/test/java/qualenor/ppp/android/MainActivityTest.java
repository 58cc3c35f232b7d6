/*
 * Checks that a launch starts a session titled with the app name, and that a second launch, as
 * from the notification, keeps that same active session instead of starting another.
 */
package qualenor.ppp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import core.android.lib.vpn.PppSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import qualenor.ppp.android.vpn.PppVpnService;

@RunWith( RobolectricTestRunner.class )
public final class MainActivityTest {

    @Test
    public void launchStartsTheSessionAndRelaunchKeepsIt() {
        final PppVpnService service = Robolectric.setupService( PppVpnService.class );
        Launcher.launch( service );
        final PppSession session = service.pppSession;
        assertTrue( session.isActive() );
        // The app_name string, set as the session name, is expected to read "PPP VPN".
        assertEquals( "PPP VPN", Launcher.notification( service ).extras.get( Notification.EXTRA_TITLE ) );
        // reopened from the notification
        Launcher.launch( service );
        assertSame( session, service.pppSession );
        assertTrue( session.isActive() );
    }

}
