/*
 * Drives the VPN service through its binder under Robolectric. It covers start and stop with the
 * wake lock and notification, refused starts and revoke, relaying through a loopback proxy,
 * disconnecting on limit and quota, and counting time. idle advances the main looper one second so
 * the session's tick runs once, while the relay thread runs by itself and is polled with short
 * sleeps.
 */
package qualenor.ppp.android.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;

import core.android.lib.vpn.PppStatus;
import core.android.lib.vpn.ProxyTunnel;
import core.android.lib.vpn.VpnServiceApi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import qualenor.ppp.android.Launcher;
import qualenor.ppp.android.ShadowVpnBuilder;

@RunWith( RobolectricTestRunner.class )
public final class PppVpnServiceTest {

    private final PppVpnService service = Robolectric.setupService( PppVpnService.class );
    private final VpnServiceApi api = this.service.getBinder();

    private static void idle() {
        // idleFor runs everything due within the next second, which is exactly one tick.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
    }

    @Test
    public void startShowsTheSessionAndStopEndsIt() {
        final PowerManager.WakeLock wakeLock = this.service.wakeLock;
        assertTrue( wakeLock.isHeld() );
        this.api.setSessionName( "Office" );
        assertTrue( this.api.startVpnConnection() );
        assertEquals( PppStatus.NETWORK, this.api.getSessionStatus() );
        assertEquals( PppStatus.NETWORK.ordinal(), this.api.getStatus() );
        idle();
        final Bundle shown = Launcher.notification( this.service ).extras;
        assertEquals( "Office", shown.get( Notification.EXTRA_TITLE ) );
        assertTrue( shown.getCharSequence( Notification.EXTRA_BIG_TEXT ).toString().startsWith( "NETWORK, " ) );
        this.api.stopVpnConnection();
        // With no session left the binder reports -1, outside the 0 to 3 range a session state
        // would give.
        assertEquals( -1, this.api.getStatus() );
        assertFalse( wakeLock.isHeld() );
        assertNull( Launcher.notification( this.service ) );
    }

    @Test
    public void startFailsWhenRunningOrWithoutInterfaceAndRevokeStops() throws Exception {
        assertTrue( this.api.startVpnConnection() );
        // a second start: the binder disconnects
        assertFalse( this.api.startVpnConnection() );
        assertFalse( this.api.isSessionActive() );
        // While refused is set, establish gives null, so start fails.
        ShadowVpnBuilder.refused = true;
        try {
            assertFalse( this.api.startVpnConnection() );
        } finally {
            ShadowVpnBuilder.refused = false;
        }
        assertTrue( this.api.startVpnConnection() );
        // the system's revoke
        this.service.onBind( new Intent( VpnService.SERVICE_INTERFACE ) ).transact( IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), null, 0 );
        assertEquals( -1, this.api.getStatus() );
    }

    @Test
    public void relaysThroughTheTunnel() throws Exception {
        try ( ServerSocket proxy = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
            // An empty host leaves the service with no tunnel; the loopback address on the next
            // call creates one.
            this.api.updateTunnel( "", proxy.getLocalPort(), 1 );
            assertNull( this.service.getTunnel() );
            this.api.updateTunnel( proxy.getInetAddress().getHostAddress(), proxy.getLocalPort(), 1 );
            this.api.setDownloadQuota( 1000 );
            this.api.setUploadQuota( 1000 );
            assertTrue( this.api.startVpnConnection() );
            final byte[] packet = new byte[ 20 ];
            // 0x45 means IPv4 with a five-word header, and protocol 17 is UDP, so the ICMP
            // allowance is not touched.
            packet[ 0 ] = 0x45;
            packet[ 9 ] = 17;
            final Path device = ShadowVpnBuilder.device.toPath();
            // Appending to the interface file gives the relay's next read these 20 bytes as an
            // outgoing packet.
            Files.write( device, packet, StandardOpenOption.APPEND );
            proxy.setSoTimeout( 5000 );
            try ( Socket peer = proxy.accept() ) {
                peer.setSoTimeout( 5000 );
                final DataInputStream in = new DataInputStream( peer.getInputStream() );
                // A frame is 22 bytes: a 2-byte length followed by the 20-byte packet.
                final byte[] framed = new byte[ 22 ];
                in.readFully( framed );
                assertArrayEquals( new byte[] { 0, 20, 0x45 }, Arrays.copyOf( framed, 3 ) );
                final DataOutputStream out = new DataOutputStream( peer.getOutputStream() );
                out.writeShort( 4 );
                out.writeInt( 0x45001234 );
                // The test waits up to 100 × 50 ms = 5 s for the relay to count the reply.
                for ( int i = 0; i < 100 && this.api.getDownloadQuota() == 1000; i++ ) {
                    Thread.sleep( 50L );
                }
                // 1000 − 4 = 996 down and 1000 − 20 = 980 up.
                assertEquals( 996, this.api.getDownloadQuota() );
                assertEquals( 980, this.api.getUploadQuota() );
                // Both streams share one descriptor and so one offset: after the relay reads 20
                // bytes, the reply lands at offsets 20 to 23.
                assertArrayEquals( new byte[] { 0x45, 0, 0x12, 0x34 }, Arrays.copyOfRange( Files.readAllBytes( device ), 20, 24 ) );

                final ProxyTunnel tunnel = this.service.getTunnel();
                // Protocol 1 makes the packet ICMP; with an allowance of 1, the first send passes
                // and the second is dropped.
                packet[ 9 ] = 1;
                assertTrue( tunnel.send( packet, 20 ) );
                assertFalse( tunnel.send( packet, 20 ) );
                // This consumes the ICMP frame so the next read meets the reset.
                in.readFully( framed );
                this.api.closeTunnel();
                assertNull( this.service.getTunnel() );
                // closed at once: SO_LINGER 0 resets it
                assertThrows( SocketException.class, in::read );
                // a disconnect shuts it down too
                PppVpnService.setTunnel( this.service, tunnel );
                // A zero-length frame is enough to make the tunnel reconnect and hand the proxy a
                // second connection; framed[0] is 0, so it is not taken as ICMP.
                tunnel.send( framed, 0 );
                try ( Socket again = proxy.accept() ) {
                    again.setSoTimeout( 5000 );
                    this.api.stopVpnConnection();
                    assertThrows( SocketException.class, new DataInputStream( again.getInputStream() )::readInt );
                }
            }
        }
    }

    @Test
    public void disconnectsOnceTheLimitHasPassedAndAQuotaIsUsedUp() {
        this.api.setLimitSeconds( 10 );
        assertTrue( this.api.startVpnConnection() );
        idle();
        assertTrue( this.api.isSessionActive() );
        // the limit passed, quota left
        this.api.setElapsedTime( 100, System.currentTimeMillis() / 1000L );
        this.api.setDownloadQuota( 100 );
        this.api.setUploadQuota( 100 );
        idle();
        assertTrue( this.api.isSessionActive() );
        // With one quota at 0 the next tick disconnects.
        this.api.setUploadQuota( 0 );
        idle();
        assertFalse( this.api.isSessionActive() );
    }

    @Test
    public void countsTimeInSeconds() {
        // A fresh service counts from close to zero.
        assertTrue( this.api.getCurrentTime() < 5 );
        this.api.setElapsedTime( 100, System.currentTimeMillis() / 1000L - 50 );
        // 100 accumulated seconds plus 50 since the start gives 150, with 1 second of leeway for a
        // second boundary.
        assertEquals( 150.0, this.api.getCurrentTime(), 1.0 );
    }

}
