/*
 * Operations that the service's local binder offers: starting and stopping the session, reading
 * its status, time and remaining quotas, setting limits, and pointing or closing the proxy tunnel.
 */
package core.android.lib.vpn;

// what clients of the VPN service call through its local binder
public interface VpnServiceApi {

    boolean isSessionActive();

    boolean startVpnConnection();

    void stopVpnConnection();

    void setSessionName(String name);

    long getCurrentTime();

    long getDownloadQuota();

    long getUploadQuota();

    void setDownloadQuota(long value);

    void setUploadQuota(long value);

    void setElapsedTime(long accumulatedTime, long startTime);

    void setLimitSeconds(long seconds);

    int getStatus();

    String getSessionDetails();

    PppStatus getSessionStatus();

    void updateTunnel(String proxyHost, long proxyPort, long icmpPackets);

    void closeTunnel();

}
