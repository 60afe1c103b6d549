package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Connectivity check: the device has an active network with internet capability. The three names
 * are the one check; the second argument is unused (callers pass null or nothing).
 */
object NetworkHelper {

    @JvmOverloads
    fun isOnline(context: Context, extra: Any? = null): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    @JvmOverloads
    fun isConnected(context: Context, extra: Any? = null): Boolean = isOnline(context, extra)

    @JvmOverloads
    fun isNetworkAvailable(context: Context, extra: Any? = null): Boolean = isOnline(context, extra)
}
