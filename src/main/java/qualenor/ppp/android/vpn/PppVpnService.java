/*
 * Runs a VPN service whose connection is a PppSession, exposes control and traffic accounting to
 * bound clients through ServiceBinder, and tears everything down through a single disconnect path.
 * onCreate builds the handler and the binder and acquires a wake lock. Clients then call
 * startVpnConnection, which creates and starts a session under the service lock and falls back to
 * disconnect on failure. The session, wake lock, optional ProxyTunnel and notification are
 * released by disconnect, which onDestroy, onRevoke and stopVpnConnection all reach. TrafficStats
 * holds elapsed time and quotas shared between binder calls and the static isOutOfQuota check,
 * while the service monitor guards session and tunnel changes.
 */
package qualenor.ppp.android.vpn;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import core.android.lib.util.WakeLockUtil;
import core.android.lib.vpn.ProxyTunnel;
import core.android.lib.vpn.PppSession;
import core.android.lib.vpn.PppStatus;
import core.android.lib.vpn.VpnServiceApi;

import java.util.concurrent.atomic.AtomicBoolean;

import qualenor.ppp.android.MainActivity;
import qualenor.ppp.android.R;

/**
 * Holds all connection state in public fields so the static helpers below and the nested binder
 * can read and write it directly; session and tunnel replacement happen under synchronized(this).
 */
public final class PppVpnService extends VpnService {

    /**
     * Returned from onBind for binds without the VPN interface action; each method reaches the
     * service through the static helpers, so it always works on the live fields of that one
     * service instance.
     */
    public static final class ServiceBinder extends Binder implements VpnServiceApi {

        public final PppVpnService service;

        public ServiceBinder(final PppVpnService service) {
            super();
            // A binder without a service would fail on every call, so the null case is rejected at
            // construction.
            if ( service == null ) {
                throw new IllegalArgumentException( "service" );
            }
            this.service = service;
        }

        @Override
        public boolean isSessionActive() {
            // Reads the field without the service lock; a null session means not started or
            // already disconnected.
            final PppSession ppp = PppVpnService.pppSessionOf( service );
            if ( ppp == null ) {
                return false;
            } else {
                return ppp.isActive();
            }
        }

        @Override
        public boolean startVpnConnection() {
            // start VPN connection
            final boolean ret = PppVpnService.connectService( service );
            // A failed start goes through disconnect so the wake lock, notification and revoke
            // step are released just as on a user stop; connect has already stopped the half-built
            // session.
            if ( !ret ) {
                service.disconnect();
            }
            return ret;
        }

        @Override
        public void stopVpnConnection() {
            service.disconnect();
        }

        @Override
        public void setSessionName(final String name) {
            // update session name
            PppVpnService.setSessionName( service, name );
        }

        @Override
        public long getCurrentTime() {
            // accumulated session time in seconds
            final TrafficStats stats = PppVpnService.trafficStatsOf( service );
            // Example: accumulatedSeconds 100 and startTime 50 seconds ago gives 150.
            return PppVpnService.elapsedSeconds( stats.accumulatedSeconds, stats.startTime );
        }

        @Override
        public long getDownloadQuota() {
            // remaining download quota
            return PppVpnService.trafficStatsOf( service ).downloadQuota;
        }

        @Override
        public long getUploadQuota() {
            // remaining upload quota
            return PppVpnService.trafficStatsOf( service ).uploadQuota;
        }

        @Override
        public void setDownloadQuota(final long value) {
            // Negative inputs are clamped to zero, so a quota is never below zero after this call;
            // isOutOfQuota treats 0 as used up.
            PppVpnService.trafficStatsOf( service ).downloadQuota = Math.max( 0, value );
        }

        @Override
        public void setUploadQuota(final long value) {
            PppVpnService.trafficStatsOf( service ).uploadQuota = Math.max( 0, value );
        }

        @Override
        public void setElapsedTime(final long accumulatedTime, final long startTime) {
            final TrafficStats stats = PppVpnService.trafficStatsOf( service );
            stats.accumulatedSeconds = Math.max( 0, accumulatedTime );
            // startTime is in epoch seconds, as TrafficStats sets it; a negative start clamps to
            // 0, which makes elapsedSeconds count all seconds since the epoch.
            stats.startTime = Math.max( 0, startTime );
        }

        @Override
        public void setLimitSeconds(final long seconds) {
            PppVpnService.trafficStatsOf( service ).limitSeconds = Math.max( 0, seconds );
        }

        @Override
        public int getStatus() {
            // get PPP status
            return service.getPppStatus();
        }

        @Override
        public String getSessionDetails() {
            final PppSession ppp = PppVpnService.pppSessionOf( service );
            if ( ppp == null ) {
                return null;
            } else {
                return ppp.getDetails();
            }
        }

        @Override
        public PppStatus getSessionStatus() {
            final PppSession ppp = PppVpnService.pppSessionOf( service );
            if ( ppp == null ) {
                return null;
            } else {
                return ppp.getStatus();
            }
        }

        @Override
        public void updateTunnel(final String proxyHost, final long proxyPort, final long icmpPackets) {
            // A null or empty host leaves any existing tunnel untouched.
            if ( TextUtils.isEmpty( proxyHost ) ) {
                return;
            }
            // Locks on the same monitor as disconnect, so a tunnel cannot be created or
            // reconfigured while disconnect is shutting the current one down.
            synchronized ( service ) {
                ProxyTunnel tunnel = PppVpnService.tunnelOf( service );
                // Created lazily on the first non-empty host; later calls only update settings on
                // the existing tunnel.
                if ( tunnel == null ) {
                    tunnel = new ProxyTunnel( service );
                    PppVpnService.setTunnel( service, tunnel );
                }
                tunnel.setProxyHost( proxyHost );
                tunnel.setProxyPort( proxyPort );
                tunnel.setIcmpPackets( icmpPackets );
            }
        }

        @Override
        public void closeTunnel() {
            synchronized ( service ) {
                final ProxyTunnel tunnel = PppVpnService.tunnelOf( service );
                if ( tunnel == null ) {
                    return;
                }
                // The field is cleared before shutdown so other code taking the lock afterwards
                // sees no tunnel.
                PppVpnService.setTunnel( service, null );
                tunnel.shutdown( true, 0, 0 );
            }
        }

    }

    /**
     * Mutable counters shared by binder calls and isOutOfQuota without locking; times are in
     * seconds.
     */
    public static final class TrafficStats {

        public long accumulatedSeconds, startTime, limitSeconds, downloadQuota, uploadQuota;

        public TrafficStats() {
            super();
            // The default start is the construction time in epoch seconds, so elapsed time counts
            // from service creation until setElapsedTime replaces it.
            startTime = System.currentTimeMillis() / 1000L;
        }

    }
 
    /**
     * Adds stored seconds to seconds since startTime, clamping each part: negative inputs become 0
     * and the live part is at least 1. Example: accumulated 100 with a start equal to now or later
     * gives 100 + 1 = 101.
     */
    public static long elapsedSeconds(final long accumulatedSeconds, final long startTime) {
        final long now = System.currentTimeMillis() / 1000L;
        return Math.max(0L, Math.max(0L, accumulatedSeconds) + Math.max(1L, now - Math.max(0L, startTime)));
    }

    // true once the time limit has passed and a quota is used up
    public static boolean isOutOfQuota(final PppVpnService service) {

        if (service == null) return false;

        // Quotas are clamped in place, so this check also normalizes the shared stats.
        final TrafficStats stats = trafficStatsOf(service);

        stats.downloadQuota = Math.max(0, stats.downloadQuota);
        stats.uploadQuota = Math.max(0, stats.uploadQuota);

        // Three seconds of grace past the limit are required: with limitSeconds 60, elapsed 62
        // returns false and 63 returns true if either quota is below 1.
        return elapsedSeconds(stats.accumulatedSeconds, stats.startTime) >= stats.limitSeconds + 3L && (stats.downloadQuota < 1L || stats.uploadQuota < 1L);
    }

   

    /**
     * Created once per instance and never replaced, so the binder and static helpers always see
     * the same object.
     */
    public final TrafficStats trafficStats;

    /**
     * Set the first time disconnect runs; while it stays set, disconnect skips invoking onRevoke.
     */
    public final AtomicBoolean revoked;

    public Handler handler;

    public String sessionName;

    public ServiceBinder binder;

    public PowerManager.WakeLock wakeLock;
    public PppSession pppSession;
    public ProxyTunnel tunnel;

    /**
     * Only the final fields get real values here; handler, binder and wake lock wait for onCreate.
     */
    public PppVpnService() {
        super();
        this.trafficStats = new TrafficStats();
        this.revoked = new AtomicBoolean( false );

        this.handler = null;
        this.sessionName = null;
        this.binder = null;
        this.wakeLock = null;
        this.pppSession = null;
        this.tunnel = null;
    }

    // binder
    @Override
    public IBinder onBind(final Intent intent) {
        final ServiceBinder binder = getBinder();
        // Binds carrying the platform VPN action go to VpnService; any other action gets the
        // control binder once onCreate has created it.
        if ( binder != null && !SERVICE_INTERFACE.equals( intent.getAction() ) ) {
            return binder;
        }
        // Errors from the superclass bind are swallowed and reported as no binder.
        try {
            return super.onBind( intent );
        } catch ( final Throwable ignored ) {
            return null;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Start requests do nothing and the system is told not to recreate the service after it is
        // killed; work begins through the binder.
        return Service.START_NOT_STICKY;
    }

    // initialization
    @Override
    @SuppressLint( {"InvalidWakeLockTag", "WakelockTimeout"} )
    public void onCreate() {
        super.onCreate();

        this.handler = new Handler();
        this.binder = new ServiceBinder( this );

        // The lock is held from creation until disconnect releases it.
        this.wakeLock = WakeLockUtil.acquire(
                this, getString( R.string.app_name ),
                -1);
    }

    // dispose service 
    public void disconnect() {
        // Every release step below runs under the service monitor, the same one used by connect,
        // getPppStatus and the tunnel methods.
        synchronized ( this ) {
            final PppSession ppp = this.pppSession;
            // Each resource is detached from its field before being released, so a repeated or
            // nested call finds null and skips it.
            if ( ppp != null ) {
                this.pppSession = null;
                try {
                    ppp.stop();
                } catch ( final Throwable ignored ) {
                }
            }
            final PowerManager.WakeLock wakeLock = this.wakeLock;
            if ( wakeLock != null ) {
                this.wakeLock = null;
                try {
                    WakeLockUtil.release( wakeLock );
                } catch ( final Throwable ignored ) {
                }
            }
            // onRevoke calls disconnect again; Java monitors are reentrant and the flag is already
            // set, so that nested call only repeats cleanup of whatever is left.
            if ( !this.revoked.getAndSet( true ) ) {
                try {
                    onRevoke();
                } catch ( final Throwable ignored ) {
                }
            }
            try {
                // Above N_MR1 showNotification posts through NotificationManager with id 1,
                // otherwise through startForeground, so removal mirrors that split.
                if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ) {
                    ((NotificationManager) getSystemService( NOTIFICATION_SERVICE )).cancel( 1 );
                } else {
                    stopForeground( true );
                }
            } catch ( final Throwable ignored ) {
            }

            // The tunnel is shut down last, after the session and wake lock are gone.
            if ( this.tunnel != null ) {
                this.tunnel.shutdown( true, 0, 0 );
                this.tunnel = null;
            }
        }
    }
    // dispose service
    @Override
    public void onDestroy() {
        try {
            // Any error from the superclass is ignored so disconnect still runs.
            super.onDestroy();
        } catch ( final Throwable ignored ) {
        }
        disconnect();
    }

    // dispose service
    @Override
    public void onRevoke() {
        try {
            super.onRevoke();
        } catch ( final Throwable ignored ) {
        }
        disconnect();
    }

    public ServiceBinder getBinder() {
        return this.binder;
    }

    public Handler getHandler() {
        return handler;
    }

    public TrafficStats getTrafficStats() {
        return trafficStats;
    }

    public ProxyTunnel getTunnel() {
        return tunnel;
    }

    public final boolean connect() {
        synchronized ( this ) {
            // Only one session is allowed; a second connect returns false and keeps the running
            // session.
            if ( this.pppSession != null ) {
                return false;
            }
            final PppSession ppp = new PppSession( this );
            if ( ppp.start() ) {
                this.pppSession = ppp;
                return true;
            }
            // A session that failed to start is stopped here and never stored.
            this.pppSession = null;

            ppp.stop();

            return false;
        }
    }

    // get PPP status
    public int getPppStatus() {
        synchronized ( this ) {
            final PppSession ppp = this.pppSession;
            if ( ppp == null ) {
                // -1 means no session; otherwise the value is the session's own state.
                return -1;
            }
            return ppp.getState();
        }
    }

    @SuppressLint( "UnspecifiedImmutableFlag" )
    public void showNotification(final String status, final String uptime, final long timestamp) {
        try {
            // The class name serves as both channel id and channel name.
            final String channelId = getClass().getName();
            Intent notificationIntent = new Intent( this, MainActivity.class );
            PendingIntent contentIntent = PendingIntent.getActivity( this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT );
            NotificationCompat.Builder builder;
            final int sdk = Build.VERSION.SDK_INT;
            // Channels exist only above N_MR1, so older versions use the builder without a channel
            // id.
            if ( sdk > Build.VERSION_CODES.N_MR1 ) {
                builder = new NotificationCompat.Builder( this, channelId);
            } else {
                builder = new NotificationCompat.Builder( this );
            }
            builder.setAutoCancel( false );
            builder.setSmallIcon( R.drawable.ic_launcher);
            builder.setTicker( getString( R.string.app_name) );
            builder.setWhen( timestamp );
            builder.setPriority( NotificationCompat.PRIORITY_DEFAULT );
            builder.setContentIntent( contentIntent );
            // Above M the uptime goes to the subtext line; older versions append it to the title
            // after a bullet.
            if ( sdk > Build.VERSION_CODES.M ) {
                builder.setSubText( uptime );
                builder.setContentTitle( this.sessionName );
                final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle( builder );
                style.bigText( status );
                builder.setStyle( style );
            } else {
                builder.setContentTitle( this.sessionName + " \u2022 " + uptime );
                final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle( builder );
                style.bigText( status );
                builder.setStyle( style );
            }
            final Notification notification = builder.build();
            // Flags are added to the built notification so the user cannot swipe it away and
            // updates do not alert again.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            if ( sdk > Build.VERSION_CODES.N_MR1 ) {
                final NotificationManager manager =
                        (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
                {
                    final NotificationChannel channel = manager.getNotificationChannel( channelId );
                    // The channel is created on first use and reused after, so its light and badge
                    // settings are fixed at creation.
                    if ( channel == null ) {
                        final NotificationChannel created = new NotificationChannel( channelId, channelId,
                                NotificationManager.IMPORTANCE_DEFAULT );
                        created.enableLights( true );
                        created.setShowBadge( false );
                        created.setLightColor( Color.GREEN );
                        manager.createNotificationChannel( created );
                    }
                }
                manager.notify( 1, notification );
            } else {
                // Without channels the notification also puts the service in the foreground.
                startForeground( 1, notification );
            }
        } catch ( final Throwable ignored ) {
        }
    }

    public void showStatus(final String status, final long timestamp) {
        showNotification( null, status, timestamp );
    }

    public static boolean connectService(final PppVpnService service) {
        return service.connect();
    }

    /**
     * Reads the field directly without the service lock.
     */
    public static PppSession pppSessionOf(final PppVpnService service) {
        return service.pppSession;
    }

    public static String setSessionName(final PppVpnService service, final String name) {
        // Returns the assigned name; the new title appears on the next showNotification.
        return service.sessionName = name;
    }

    public static TrafficStats trafficStatsOf(final PppVpnService service) {
        return service.getTrafficStats();
    }

    /**
     * VpnService.Builder is an inner class that needs a service instance, so callers obtain a
     * fresh one here.
     */
    public VpnService.Builder newBuilder() {
        return new VpnService.Builder();
    }

    public static ProxyTunnel tunnelOf(final PppVpnService service) {
        return service.getTunnel();
    }

    /**
     * Assigns without locking; the binder calls it only inside synchronized(service).
     */
    public static ProxyTunnel setTunnel(final PppVpnService service, final ProxyTunnel value) {
        return service.tunnel = value;
    }

}
