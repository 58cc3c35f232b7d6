package core.android.lib.vpn;

// the PPP phases (RFC 1661) that a session passes through
public enum PppStatus {
    /**
     * The order matters because getState reports the ordinal.
     */
    DEAD,
    ESTABLISH,
    NETWORK,
    TERMINATE
}
