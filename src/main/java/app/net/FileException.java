/*
 * Checked exception holding just a message; callers must catch or declare it.
 */
package app.net;

public final class FileException extends Exception {

    public FileException(String msg) {
        super(msg);
    }
}
