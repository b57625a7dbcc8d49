/*
 * Wraps an existing SSLSocket and forwards every overridden call to it unchanged, except
 * setEnabledProtocols, which filters the requested list before applying it. The wrapper keeps no
 * connection state of its own: the connection, streams, session and options all belong to the
 * wrapped socket, and data read or written never passes through this class. Within this class,
 * protocols reach the delegate only through applyProtocols, which setEnabledProtocols calls after
 * filtering.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Objects;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Usable in try-with-resources; closing the wrapper closes the wrapped socket.
 */
public final class TlsFilteringSocket extends SSLSocket implements AutoCloseable {

    /**
     * The delegate. Every overridden method acts on it, and it must be non-null because no method
     * checks it.
     */
    public final SSLSocket socket;

    /**
     * Applies the list unfiltered, so a caller using this method directly can still enable TLSv1
     * or TLSv1.1.
     */
    public final void applyProtocols(String[] protocols) {
        this.socket.setEnabledProtocols(protocols);
    }

    public TlsFilteringSocket(SSLSocket socket) {
        this.socket = socket;
    }

    /**
     * Listeners are registered on the delegate, so completion events report the delegate, not this
     * wrapper, as their socket.
     */
    @Override
    public final void addHandshakeCompletedListener(HandshakeCompletedListener handshakeCompletedListener) {
        this.socket.addHandshakeCompletedListener(handshakeCompletedListener);
    }

    @Override
    public final void bind(SocketAddress socketAddress) throws IOException {
        this.socket.bind(socketAddress);
    }

    /**
     * Locks the wrapper, not the delegate, as do the other synchronized methods here. Closing the
     * delegate also closes the streams obtained from getInputStream and getOutputStream.
     */
    @Override
    public final synchronized void close() throws IOException {
        this.socket.close();
    }

    /**
     * Only the delegate connects; none of these methods touch the socket state the wrapper
     * inherits.
     */
    @Override
    public final void connect(SocketAddress socketAddress) throws IOException {
        this.socket.connect(socketAddress);
    }

    /**
     * The timeout is in milliseconds, with 0 meaning no limit, as for any Socket.
     */
    @Override
    public final void connect(SocketAddress socketAddress, int timeout) throws IOException {
        this.socket.connect(socketAddress, timeout);
    }

    /**
     * Two wrappers around the same socket are equal; a wrapper does not equal a bare SSLSocket.
     */
    @Override
    public final boolean equals(Object obj) {
        return obj instanceof TlsFilteringSocket && this.socket.equals(((TlsFilteringSocket) obj).socket);
    }

    @Override
    public final SocketChannel getChannel() {
        return this.socket.getChannel();
    }

    @Override
    public final boolean getEnableSessionCreation() {
        return this.socket.getEnableSessionCreation();
    }

    @Override
    public final String[] getEnabledCipherSuites() {
        return this.socket.getEnabledCipherSuites();
    }

    /**
     * Reports the delegate's list, so after setEnabledProtocols it shows the filtered result.
     */
    @Override
    public final String[] getEnabledProtocols() {
        return this.socket.getEnabledProtocols();
    }

    @Override
    public final InetAddress getInetAddress() {
        return this.socket.getInetAddress();
    }

    @Override
    public final InputStream getInputStream() throws IOException {
        return this.socket.getInputStream();
    }

    @Override
    public final boolean getKeepAlive() throws SocketException {
        return this.socket.getKeepAlive();
    }

    @Override
    public final InetAddress getLocalAddress() {
        return this.socket.getLocalAddress();
    }

    @Override
    public final int getLocalPort() {
        return this.socket.getLocalPort();
    }

    @Override
    public final SocketAddress getLocalSocketAddress() {
        return this.socket.getLocalSocketAddress();
    }

    @Override
    public final boolean getNeedClientAuth() {
        return this.socket.getNeedClientAuth();
    }

    @Override
    public final boolean getOOBInline() throws SocketException {
        return this.socket.getOOBInline();
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        return this.socket.getOutputStream();
    }

    @Override
    public final int getPort() {
        return this.socket.getPort();
    }

    @Override
    public final synchronized int getReceiveBufferSize() throws SocketException {
        return this.socket.getReceiveBufferSize();
    }

    @Override
    public final SocketAddress getRemoteSocketAddress() {
        return this.socket.getRemoteSocketAddress();
    }

    @Override
    public final boolean getReuseAddress() throws SocketException {
        return this.socket.getReuseAddress();
    }

    @Override
    public final synchronized int getSendBufferSize() throws SocketException {
        return this.socket.getSendBufferSize();
    }

    /**
     * Under SSLSocket rules, the delegate may run the handshake here if none has completed yet.
     */
    @Override
    public final SSLSession getSession() {
        return this.socket.getSession();
    }

    @Override
    public final int getSoLinger() throws SocketException {
        return this.socket.getSoLinger();
    }

    @Override
    public final synchronized int getSoTimeout() throws SocketException {
        return this.socket.getSoTimeout();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return this.socket.getSupportedCipherSuites();
    }

    /**
     * Still lists TLSv1 and TLSv1.1 when the delegate supports them; only enabling them is
     * filtered.
     */
    @Override
    public final String[] getSupportedProtocols() {
        return this.socket.getSupportedProtocols();
    }

    @Override
    public final boolean getTcpNoDelay() throws SocketException {
        return this.socket.getTcpNoDelay();
    }

    @Override
    public final int getTrafficClass() throws SocketException {
        return this.socket.getTrafficClass();
    }

    @Override
    public final boolean getUseClientMode() {
        return this.socket.getUseClientMode();
    }

    @Override
    public final boolean getWantClientAuth() {
        return this.socket.getWantClientAuth();
    }

    @Override
    public final boolean isBound() {
        return this.socket.isBound();
    }

    @Override
    public final boolean isClosed() {
        return this.socket.isClosed();
    }

    @Override
    public final boolean isConnected() {
        return this.socket.isConnected();
    }

    @Override
    public final boolean isInputShutdown() {
        return this.socket.isInputShutdown();
    }

    @Override
    public final boolean isOutputShutdown() {
        return this.socket.isOutputShutdown();
    }

    @Override
    public final void removeHandshakeCompletedListener(HandshakeCompletedListener handshakeCompletedListener) {
        this.socket.removeHandshakeCompletedListener(handshakeCompletedListener);
    }

    @Override
    public final void sendUrgentData(int value) throws IOException {
        this.socket.sendUrgentData(value);
    }

    /**
     * When false, the delegate may only resume existing sessions.
     */
    @Override
    public final void setEnableSessionCreation(boolean flag) {
        this.socket.setEnableSessionCreation(flag);
    }

    /**
     * Cipher suites pass through unfiltered.
     */
    @Override
    public final void setEnabledCipherSuites(String[] suites) {
        socket.setEnabledCipherSuites(suites);
    }

    // drops TLSv1 and TLSv1.1 from the requested protocols
    @Override
    public final void setEnabledProtocols(String[] requestedProtocols) {
        String[] selectedProtocols = requestedProtocols;
        // A null list goes through as is, leaving null handling to the delegate.
        if (requestedProtocols != null) {
            ArrayList<String> protocols = new ArrayList<>();
            for (String p : requestedProtocols) {
                // Only exact, case-sensitive matches are removed; Objects.equals tolerates null
                // elements, which are kept. {"TLSv1","TLSv1.2","TLSv1.3"} becomes
                // {"TLSv1.2","TLSv1.3"}, and a list holding only removed names becomes empty.
                if (!Objects.equals(p, "TLSv1") && !Objects.equals(p, "TLSv1.1")) {
                    protocols.add(p);
                }
            }
            // A new array is built, so the caller's array is left unchanged.
            selectedProtocols =
                    protocols.toArray(new String[0]);
        }
        applyProtocols(selectedProtocols);
    }

    @Override
    public final void setKeepAlive(boolean keepAlive) throws SocketException {
        this.socket.setKeepAlive(keepAlive);
    }

    @Override
    public final void setNeedClientAuth(boolean needClientAuth) {
        this.socket.setNeedClientAuth(needClientAuth);
    }

    @Override
    public final void setOOBInline(boolean oobinline) throws SocketException {
        this.socket.setOOBInline(oobinline);
    }

    @Override
    public final void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        this.socket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    @Override
    public final synchronized void setReceiveBufferSize(int size) throws SocketException {
        this.socket.setReceiveBufferSize(size);
    }

    @Override
    public final void setReuseAddress(boolean reuseAddress) throws SocketException {
        this.socket.setReuseAddress(reuseAddress);
    }

    @Override
    public final synchronized void setSendBufferSize(int size) throws SocketException {
        this.socket.setSendBufferSize(size);
    }

    /**
     * Linger settings apply to the delegate's close, which close() here performs.
     */
    @Override
    public final void setSoLinger(boolean on, int linger) throws SocketException {
        this.socket.setSoLinger(on, linger);
    }

    /**
     * The read timeout, in milliseconds, applies to reads from the delegate's input stream, which
     * callers use directly.
     */
    @Override
    public final synchronized void setSoTimeout(int timeout) throws SocketException {
        this.socket.setSoTimeout(timeout);
    }

    @Override
    public final void setTcpNoDelay(boolean on) throws SocketException {
        this.socket.setTcpNoDelay(on);
    }

    @Override
    public final void setTrafficClass(int value) throws SocketException {
        this.socket.setTrafficClass(value);
    }

    /**
     * As for any SSLSocket, the mode must be set before the handshake begins.
     */
    @Override
    public final void setUseClientMode(boolean mode) {
        this.socket.setUseClientMode(mode);
    }

    @Override
    public final void setWantClientAuth(boolean want) {
        this.socket.setWantClientAuth(want);
    }

    @Override
    public final void shutdownInput() throws IOException {
        this.socket.shutdownInput();
    }

    @Override
    public final void shutdownOutput() throws IOException {
        this.socket.shutdownOutput();
    }

    /**
     * The handshake uses whatever protocols the delegate has enabled, including any set through
     * applyProtocols or before wrapping.
     */
    @Override
    public final void startHandshake() throws IOException {
        this.socket.startHandshake();
    }

    /**
     * Delegated, so log output describes the wrapped socket.
     */
    @Override
    public final String toString() {
        return this.socket.toString();
    }
}
