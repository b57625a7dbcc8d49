/*
 * Checked exception carrying a message; the int constructor argument is discarded.
 */
package app.net;

public final class GameException extends Exception {

    public GameException(String msg) {
        super(msg);
    }

    public GameException(String msg, int i) {
        super(msg);
    }
}
