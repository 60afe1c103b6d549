package app.location

import android.content.Context
import android.location.Address
import android.location.Location
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.Locale

/**
 * The device's geocoder, asked off the main thread; the answer comes back on the main thread.
 */
class GeocodingHelper {
    object Geocoder {
        private const val MAX_RESULTS = 5
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Places matching the text, in the default locale; an empty list when none is found or the
         * geocoder fails.
         */
        @JvmStatic
        fun geocode(context: Context, text: String, callback: @JvmSuppressWildcards (String, List<LocationResult>) -> Unit) {
            val appContext = context.applicationContext
            Thread {
                val results = ask { android.location.Geocoder(appContext, Locale.getDefault()).getFromLocationName(text, MAX_RESULTS) }
                        .map { address ->
                            val location = Location("geocoder")
                            location.latitude = address.latitude
                            location.longitude = address.longitude
                            LocationResult(location, address)
                        }
                mainHandler.post { callback(text, results) }
            }.start()
        }

        /**
         * Addresses at the location, nearest first; an empty list when none is found or the
         * geocoder fails.
         */
        @JvmStatic
        fun reverseGeocode(context: Context, location: Location, callback: @JvmSuppressWildcards (Location, List<Address>) -> Unit) {
            val appContext = context.applicationContext
            Thread {
                val addresses = ask { android.location.Geocoder(appContext, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, MAX_RESULTS) }
                mainHandler.post { callback(location, addresses) }
            }.start()
        }

        private fun ask(query: () -> List<Address>?): List<Address> {
            return try {
                query() ?: emptyList()
            } catch (e: IOException) {
                emptyList()
            } catch (e: IllegalArgumentException) {
                emptyList()
            }
        }
    }
}
