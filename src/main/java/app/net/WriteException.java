/*
 * Checked exception that carries only a message, adding no other state.
 */
package app.net;

public final class WriteException extends Exception {

    public WriteException(String msg) {
        super(msg);
    }
}
