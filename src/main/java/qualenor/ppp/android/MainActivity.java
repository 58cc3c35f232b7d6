/*
 * On launch it asks for VPN consent if the system needs it. Once consent is granted it starts the
 * VPN service and binds to it, and on connection it names the session and starts one unless a
 * session is already running.
 */
package qualenor.ppp.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;

import core.android.lib.vpn.VpnServiceApi;

import qualenor.ppp.android.vpn.PppVpnService;

public final class MainActivity extends Activity implements ServiceConnection {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // prepare gives null when consent was already granted; the activity then goes straight to
        // the granted path by calling onActivityResult itself with RESULT_OK.
        final Intent consent = VpnService.prepare( this );
        if ( consent != null ) {
            startActivityForResult( consent, 0 );
        } else {
            onActivityResult( 0, RESULT_OK, null );
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if ( resultCode == RESULT_OK ) {
            final Intent service = new Intent( this, PppVpnService.class );
            // The service is started as well as bound, so it keeps running after the activity
            // unbinds.
            startService( service );
            bindService( service, this, BIND_AUTO_CREATE );
        }
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        // The cast holds only because the service hands back a local binder in the same process
        // that implements this interface.
        final VpnServiceApi api = (VpnServiceApi) binder;
        api.setSessionName( getString( R.string.app_name ) );
        // reopened from the notification: keep the running session
        if ( !api.isSessionActive() ) {
            api.startVpnConnection();
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
    }

}
