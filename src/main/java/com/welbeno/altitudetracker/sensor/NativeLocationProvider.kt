/*
 * Keeps one StateFlow holding the best location known so far, seeded at construction from the
 * cached location in user preferences. startUpdates first publishes the best last-known fix from
 * every provider, then registers one shared listener for network and GPS updates where those
 * providers are enabled. The listener replaces the current value only when isBetterLocation
 * accepts the new fix, and caches each accepted fix for the next launch. stopUpdates unregisters
 * that listener.
 */
package com.welbeno.altitudetracker.sensor

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import com.welbeno.altitudetracker.data.UserPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Native [LocationManager]-based location provider.
 */
class NativeLocationProvider(context: Context) : LocationProvider {

    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val userPreferences = UserPreferences.getInstance(context)

    private val _location = MutableStateFlow<Location?>(null)
    override val location: StateFlow<Location?> = _location.asStateFlow()

    init {
        restoreLastLocation()
    }

    override fun startUpdates() {
        emitBestLastKnownLocation()
        
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                NETWORK_INTERVAL_MS,
                0f,
                locationListener
            )
        }
        
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                GPS_INTERVAL_MS,
                0f,
                locationListener
            )
        }
    }

    @SuppressLint("MissingPermission")
    private fun emitBestLastKnownLocation() {
        val providers = locationManager.allProviders
        // Picks the newest fix, giving GPS fixes a one-minute head start: a GPS fix at time 100000
        // scores 160000 and beats a network fix at 150000. The winner replaces the current value
        // without going through isBetterLocation.
        val best = providers
            .mapNotNull { provider ->
                try { locationManager.getLastKnownLocation(provider) } catch (_: SecurityException) { null }
            }
            .maxByOrNull { loc -> loc.time + if (loc.provider == LocationManager.GPS_PROVIDER) TWO_MINUTES_MS / 2 else 0L }
        best?.let { _location.value = it }
    }

    override fun stopUpdates() {
        // Both provider registrations use the same listener, so this one call ends both.
        locationManager.removeUpdates(locationListener)
    }

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            val current = _location.value
            // Rejected fixes are neither published nor cached.
            if (current == null || isBetterLocation(location, current)) {
                _location.value = location
                // Cache the new location for the next launch
                userPreferences.saveLastLocation(location.latitude, location.longitude, location.altitude)
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    /**
     * A fix more than two minutes newer always wins, and one more than two minutes older always
     * loses. Inside that window, GPS beats any other provider, so a network fix 90 s newer than a
     * GPS fix is rejected. Between fixes of the same kind, the smaller accuracy radius wins, and a
     * tie keeps the current fix.
     */
    private fun isBetterLocation(candidate: Location, current: Location): Boolean {
        val timeDelta = candidate.time - current.time
        val isSignificantlyNewer = timeDelta > TWO_MINUTES_MS
        val isSignificantlyOlder = timeDelta < -TWO_MINUTES_MS
        if (isSignificantlyNewer) return true
        if (isSignificantlyOlder) return false

        val isFromGps = candidate.provider == LocationManager.GPS_PROVIDER
        val currentIsFromGps = current.provider == LocationManager.GPS_PROVIDER
        if (isFromGps && !currentIsFromGps) return true
        if (!isFromGps && currentIsFromGps) return false

        return candidate.accuracy < current.accuracy
    }

    /** Restores the last saved location so it is available immediately. */
    private fun restoreLastLocation() {
        val saved = userPreferences.getLastLocation() ?: return
        
        val restoredLocation = Location("saved").apply {
            latitude = saved.first
            longitude = saved.second
            altitude = saved.third
            // Because the time is zero, any live fix counts as significantly newer in
            // isBetterLocation and replaces this one.
            time = 0 // Mark as very old but available for immediate UI
            accuracy = 1000f // Mark as low accuracy
        }
        _location.value = restoredLocation
    }

    companion object {
        private const val GPS_INTERVAL_MS = 2000L
        private const val NETWORK_INTERVAL_MS = 5000L
        /**
         * 120000 ms. This sets the recency window in isBetterLocation, and half of it is the GPS
         * bonus in emitBestLastKnownLocation.
         */
        private const val TWO_MINUTES_MS = 2 * 60 * 1000L
    }
}
