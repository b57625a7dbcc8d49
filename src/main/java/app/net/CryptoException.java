/*
 * Checked exception that carries only a message, adding no other state.
 */
package app.net;

public final class CryptoException extends Exception {

    public CryptoException(String msg) {
        super(msg);
    }
}
