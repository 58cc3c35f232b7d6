/*
 * Carries packets between the relay loop and a proxy over a single TCP socket. Each packet is
 * written as an unsigned two-byte length followed by its bytes, and replies are read framed the
 * same way. The socket opens lazily on the first send, using the host and port set beforehand; any
 * I/O error closes it, so the next send reconnects. Every public method is synchronized, so the
 * setters, shutdown and the relay thread's send and receive never interleave. IPv4 ICMP packets
 * use up a separate allowance, which shutdown resets.
 */
package core.android.lib.vpn;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import qualenor.ppp.android.vpn.PppVpnService;

// packets to and from a proxy over one TCP connection, each framed by a two-byte length
public final class ProxyTunnel {

    private final PppVpnService service;
    private String proxyHost;
    private long proxyPort;
    private long icmpPackets;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public ProxyTunnel(final PppVpnService service) {
        super();
        this.service = service;
    }

    public synchronized void setProxyHost(final String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public synchronized void setProxyPort(final long proxyPort) {
        this.proxyPort = proxyPort;
    }

    public synchronized void setIcmpPackets(final long icmpPackets) {
        this.icmpPackets = icmpPackets;
    }

    // sends one packet, connecting first if need be; false when it is dropped
    public synchronized boolean send(final byte[] packet, final int length) {
        // IPv4 with protocol 1: ICMP, passed while the allowance lasts
        if ( ( packet[ 0 ] >> 4 ) == 4 && packet[ 9 ] == 1 ) {
            // With an allowance of 1, the first ICMP packet goes out and leaves 0, and the next is
            // dropped before any connect.
            if ( this.icmpPackets < 1 ) {
                return false;
            }
            this.icmpPackets--;
        }
        try {
            if ( this.socket == null ) {
                this.socket = new Socket();
                // the connection bypasses the VPN
                if ( !this.service.protect( this.socket ) ) {
                    throw new IOException( "not protected" );
                }
                // The connect blocks the calling relay thread, while it holds the lock, until the
                // proxy answers or fails; protect has to succeed before this.
                this.socket.connect( new InetSocketAddress( this.proxyHost, (int) this.proxyPort ) );
                this.in = new DataInputStream( this.socket.getInputStream() );
                this.out = new DataOutputStream( new BufferedOutputStream( this.socket.getOutputStream() ) );
            }
            // The length goes out big-endian, so 20 is sent as 0x00 0x14, then 20 bytes, 22 in
            // all; the relay's 65535-byte buffer keeps lengths within 16 bits.
            this.out.writeShort( length );
            this.out.write( packet, 0, length );
            this.out.flush();
            return true;
        } catch ( final IOException e ) {
            close( false, 0 );
            return false;
        }
    }

    // the proxy's next packet into buffer: its length, 0 when none has come
    public synchronized int receive(final byte[] buffer) {
        try {
            // Fewer than two available bytes means the length header has not fully arrived, so the
            // call returns without blocking; once the header is read, readFully waits for the
            // whole body.
            if ( this.in == null || this.in.available() < 2 ) {
                return 0;
            }
            final int length = this.in.readUnsignedShort();
            this.in.readFully( buffer, 0, length );
            return length;
        } catch ( final IOException e ) {
            close( false, 0 );
            return 0;
        }
    }

    /**
     * Passing linger true with 0 seconds makes the close reset the connection at once, which the
     * peer sees as a SocketException.
     */
    public synchronized void shutdown(final boolean linger, final int lingerSeconds, final int icmpPackets) {
        this.icmpPackets = icmpPackets;
        if ( this.socket != null ) {
            close( linger, lingerSeconds );
        }
    }

    /**
     * The caller must ensure socket is non-null: shutdown checks it, send calls this only after
     * creating the socket, and receive only when in is set.
     */
    private void close(final boolean linger, final int lingerSeconds) {
        try {
            this.socket.setSoLinger( linger, lingerSeconds );
            this.socket.close();
        } catch ( final IOException ignored ) {
        }
        // Clearing all three makes receive return 0 and the next send reconnect.
        this.socket = null;
        this.in = null;
        this.out = null;
    }

}
