/*
 * Binds the service's binder for MainActivity, launches the activity, answers its consent request
 * with RESULT_OK and runs the main looper; notification reads notification 1.
 */
package qualenor.ppp.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import qualenor.ppp.android.vpn.PppVpnService;

// Stand-in for the host's part of a launch (see README)
@RunWith( RobolectricTestRunner.class )
public final class Launcher {

    public static void launch(final PppVpnService service) {
        shadowOf( service.getApplication() ).setComponentNameAndServiceForBindService(
                new ComponentName( service, PppVpnService.class ), service.onBind( new Intent( service, PppVpnService.class ) ) );
        final Activity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
        // the user grants the VPN consent
        shadowOf( activity ).receiveResult( shadowOf( activity ).getNextStartedActivity(), Activity.RESULT_OK, null );
        shadowOf( Looper.getMainLooper() ).idle();
    }

    public static Notification notification(final PppVpnService service) {
        return shadowOf( service.getSystemService( NotificationManager.class ) ).getNotification( 1 );
    }

    @Test
    public void start() {
        final PppVpnService service = Robolectric.setupService( PppVpnService.class );
        launch( service );
        final Bundle shown = notification( service ).extras;
        System.out.println( "notification: " + shown.get( Notification.EXTRA_TITLE ) + " | " + shown.get( Notification.EXTRA_SUB_TEXT ) );
        System.out.println( "state: " + service.getBinder().getSessionStatus() );
    }

}
