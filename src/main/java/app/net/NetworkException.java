/*
 * Checked exception that carries only a message, adding no other state.
 */
package app.net;

public final class NetworkException extends Exception {

    public NetworkException(String msg) {
        super(msg);
    }
}
