/*
 * Checked exception that carries only a message, adding no other state.
 */
package app.net;

public final class SslException extends Exception {

    public SslException(String msg) {
        super(msg);
    }
}
