/*
 * Wraps the platform's default HTTPS socket factory. Every createSocket overload forwards to the
 * delegate and passes the result through wrapSocket, so SSL sockets come back inside
 * TlsFilteringSocket and any other socket comes back unchanged. Cipher suite queries go straight to
 * the delegate.
 */
package com.meldavex.jet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import app.net.TlsFilteringSocket;

public class SecureTLSSocketFactory extends SSLSocketFactory {
    public final SSLSocketFactory delegate;

    public SecureTLSSocketFactory()
    {
        // The default factory is captured once, at construction; a default installed later is not
        // picked up by this instance.
        delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    // SSLSocketの場合はラッパーで包んで返す
    public static Socket wrapSocket(Socket socket) {
        if (socket instanceof SSLSocket) {
            return new TlsFilteringSocket((SSLSocket)socket);
        }
        return socket;
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return wrapSocket(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public final Socket createSocket(final String host, final int port) throws IOException {
        return wrapSocket(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort)
            throws IOException {
        return wrapSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public final Socket createSocket(final InetAddress host, final int port) throws IOException {
        return wrapSocket(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(final InetAddress address, final int port,final InetAddress localAddress, final int localPort)
            throws IOException {
        return wrapSocket(delegate.createSocket(address, port, localAddress, localPort));
    }
}
