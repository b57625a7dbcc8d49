package com.meldavex.jet;

/**
 * Holds the listener type the game activity implements; the activity uses no member of it.
 */
public class GameHelper {

    public interface GameHelperListener {
    }
}
