package app.location

import android.location.Address
import android.location.Location

/**
 * One answer of the forward geocoder: the place's position and its address.
 */
class LocationResult(val location: Location, val address: Address)
