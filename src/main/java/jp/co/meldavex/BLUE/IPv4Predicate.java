/*
 * Stream filter that keeps only LinkAddress entries whose address is IPv4.
 */
package jp.co.meldavex.BLUE;

import android.net.LinkAddress;

import java.net.Inet4Address;
import java.util.function.Predicate;

public final class IPv4Predicate implements Predicate {
    public boolean test(Object address) {
        return ((LinkAddress) address).getAddress() instanceof Inet4Address;
    }
}
