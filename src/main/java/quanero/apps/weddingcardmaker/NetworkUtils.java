/*
 * Reports whether the device currently has a connected network. On API 23 and later it reads the
 * capabilities of the active network. On older versions it uses the connected state of the active
 * NetworkInfo.
 */
package quanero.apps.weddingcardmaker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtils
{

	public static Boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Network activeNetwork = connectivityManager.getActiveNetwork();
			if (activeNetwork == null) {
				return false;
			} else {
				NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
				// The active network must use Wi-Fi, cellular or Ethernet. A network with none of
				// these three transports reports false, and so does one whose capabilities come
				// back null.
				return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
			}
		} else {
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
		}
	}
}
