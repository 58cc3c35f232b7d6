/*
 * Runs one VPN session for the service. start asks the service's builder for an interface; if it
 * gets one it moves the status from ESTABLISH to NETWORK, starts a relay thread and posts a tick
 * to the service's handler that reposts itself each second. The relay thread moves packets from
 * the interface into the tunnel and back while status is NETWORK, and lowers the service's upload
 * and download quotas as it goes. stop sets TERMINATE first so the relay loop ends, removes the
 * tick, interrupts and joins the thread, then closes the interface and ends at DEAD. status is
 * volatile because the relay thread polls it while other threads change it.
 */
package core.android.lib.vpn;

import android.os.ParcelFileDescriptor;
import android.text.format.DateUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import qualenor.ppp.android.vpn.PppVpnService;

// one PPP session: the VPN interface, its relay thread and its one-second tick
public final class PppSession implements Runnable {

    private final PppVpnService service;
    private final Runnable tick;
    private volatile PppStatus status;
    private ParcelFileDescriptor vpnInterface;
    private Thread thread;

    public PppSession(final PppVpnService service) {
        super();
        this.service = service;
        // The one instance is kept so that removeCallbacks in stop matches the Runnable that was
        // posted; a new method reference each time would not match.
        this.tick = this::tick;
        this.status = PppStatus.DEAD;
    }

    public boolean start() {
        this.status = PppStatus.ESTABLISH;
        this.vpnInterface = this.service.newBuilder()
                .setSession( this.service.sessionName )
                .addAddress( "10.0.0.2", 32 )
                .addRoute( "0.0.0.0", 0 )
                .establish();
        // establish gives null when the system grants no interface, for example when VPN consent
        // is missing; the session then goes straight back to DEAD.
        if ( this.vpnInterface == null ) {
            this.status = PppStatus.DEAD;
            return false;
        }
        // This must come before the thread starts, because run loops only while status is NETWORK
        // and would otherwise return at once.
        this.status = PppStatus.NETWORK;
        this.thread = new Thread( this, "PppSession" );
        this.thread.start();
        this.service.showStatus( getDetails(), this.service.getTrafficStats().startTime * 1000L );
        this.service.getHandler().postDelayed( this.tick, 1000L );
        return true;
    }

    public void stop() {
        this.status = PppStatus.TERMINATE;
        this.service.getHandler().removeCallbacks( this.tick );
        final Thread thread = this.thread;
        if ( thread != null ) {
            thread.interrupt();
            try {
                // This is a bounded wait: the loop sees TERMINATE on its next round, and the
                // interrupt cuts a pending 50 ms sleep short; if the thread is still running after
                // a second, stop goes on anyway.
                thread.join( 1000L );
            } catch ( final InterruptedException ignored ) {
            }
        }
        final ParcelFileDescriptor vpnInterface = this.vpnInterface;
        if ( vpnInterface != null ) {
            try {
                vpnInterface.close();
            } catch ( final IOException ignored ) {
            }
        }
        this.status = PppStatus.DEAD;
    }

    public boolean isActive() {
        return this.status == PppStatus.NETWORK;
    }

    /**
     * The value follows declaration order in PppStatus (DEAD 0, ESTABLISH 1, NETWORK 2, TERMINATE
     * 3), so reordering the enum changes these numbers.
     */
    public int getState() {
        return this.status.ordinal();
    }

    public PppStatus getStatus() {
        return this.status;
    }

    public String getDetails() {
        final VpnServiceApi api = this.service.getBinder();
        // For example "NETWORK, 12 s, 996 B down and 980 B up left".
        return String.format( Locale.ROOT, "%s, %d s, %d B down and %d B up left",
                this.status, api.getCurrentTime(), api.getDownloadQuota(), api.getUploadQuota() );
    }

    // every second: disconnect once out of quota, else refresh the notification
    private void tick() {
        // Returning without reposting ends the one-second chain; otherwise the repost at the end
        // keeps it going until stop removes it.
        if ( PppVpnService.isOutOfQuota( this.service ) ) {
            this.service.disconnect();
            return;
        }
        this.service.showNotification( getDetails(),
                DateUtils.formatElapsedTime( this.service.getBinder().getCurrentTime() ),
                this.service.getTrafficStats().startTime * 1000L );
        this.service.getHandler().postDelayed( this.tick, 1000L );
    }

    // relays both ways until stopped
    @Override
    public void run() {
        final FileInputStream in = new FileInputStream( this.vpnInterface.getFileDescriptor() );
        final FileOutputStream out = new FileOutputStream( this.vpnInterface.getFileDescriptor() );
        final PppVpnService.TrafficStats stats = this.service.getTrafficStats();
        // 65535 is the largest IP packet and also the largest length the tunnel's two-byte frame
        // can carry.
        final byte[] packet = new byte[ 65535 ];
        try {
            while ( this.status == PppStatus.NETWORK ) {
                // non-blocking: 0 (or -1) when nothing waits
                final int sent = in.read( packet );
                // The tunnel is fetched on each round, so a tunnel the service replaces or drops
                // takes effect on the next pass.
                final ProxyTunnel tunnel = this.service.getTunnel();
                // A packet with no tunnel or a failed send is dropped, not retried; only packets
                // that are sent count, so a 20-byte packet takes an upload quota of 1000 down to
                // 980.
                if ( sent > 0 && tunnel != null && tunnel.send( packet, sent ) ) {
                    stats.uploadQuota -= sent;
                }
                // Reusing the buffer is fine here because the outgoing packet has already been
                // handed to the tunnel.
                final int received = tunnel == null ? 0 : tunnel.receive( packet );
                if ( received > 0 ) {
                    out.write( packet, 0, received );
                    stats.downloadQuota -= received;
                }
                // The loop sleeps only when both directions were idle, so steady traffic is
                // relayed without delay.
                if ( sent <= 0 && received <= 0 ) {
                    Thread.sleep( 50L );
                }
            }
        } catch ( final IOException | InterruptedException ignored ) {
        }
    }

}
