/*
 * Reports connectivity changes to native code: line type 1 for Wi-Fi and 2 for cellular when a
 * network becomes available, 0 when one is lost, and the first IPv4 address of the link when its
 * properties change.
 */
package jp.co.meldavex.BLUE;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.Optional;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

    public final ConnectivityManager connectivityManager;

    public NetworkChangeCallback(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    public void onAvailable(Network network) {
        super.onAvailable(network);

		NetworkCapabilities capabilities = this.connectivityManager.getNetworkCapabilities(network);
        if (capabilities != null) {
		// Wi-Fi is checked first, so a network with both reports 1; other transports or null
		// capabilities leave the type unchanged.
		if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        JniLib.nativeSetConnectingLineType(1);
		}
		else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        JniLib.nativeSetConnectingLineType(2);
        	}
		}
    }

    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties);
		String ip = "127.0.0.1";
        IPv4Predicate predicate = new IPv4Predicate();
        HostAddressFunction function = new HostAddressFunction();
        Optional<String> opt = linkProperties.getLinkAddresses()
            .stream().filter(predicate).findFirst().map(function);
        ip = opt.orElse(ip);
        JniLib.nativeSetLocalIPAddress(ip);
    }

    public void onLost(Network network) {
        super.onLost(network);
        // Each lost network resets the type to 0, even if another network is still connected, and
        // it stays 0 until the next onAvailable call.
        JniLib.nativeSetConnectingLineType(0);
    }
}
