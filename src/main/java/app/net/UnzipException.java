/*
 * Checked exception holding just a message; callers must catch or declare it.
 */
package app.net;

public final class UnzipException extends Exception {

    public UnzipException(String msg) {
        super(msg);
    }
}
