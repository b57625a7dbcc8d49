/*
 * Maps a LinkAddress to the text form of its host address, for use in a stream map.
 */
package jp.co.meldavex.BLUE;

import android.net.LinkAddress;

import java.util.function.Function;

public final class HostAddressFunction implements Function {
    public Object apply(Object address) {
        return ((LinkAddress) address).getAddress().getHostAddress();
    }
}
