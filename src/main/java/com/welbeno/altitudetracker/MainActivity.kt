/*
 * Builds the app's long-lived parts when the activity is created and shows a location-permission
 * gate in front of the main screen. One NativeLocationProvider instance goes to both view models,
 * so altitude and compass work read the same location source. DiagLog and LocationLookup are
 * initialised before the view models are requested, and the background measurement schedule is set
 * up before any UI is composed. The view models run only between onStart and onStop. Once
 * permission exists, MainContent collects their flows and the preference flows and passes plain
 * values into a scrolling column. That column holds a settings button, a 24-hour chart, a
 * three-page pager and indicator dots.
 */
package com.welbeno.altitudetracker

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welbeno.altitudetracker.astro.MoonCalculator
import com.welbeno.altitudetracker.astro.SunCalculator
import com.welbeno.altitudetracker.background.MeasurementScheduler
import com.welbeno.altitudetracker.data.AppDatabase
import com.welbeno.altitudetracker.data.LocationLookup
import com.welbeno.altitudetracker.data.PressureRepository
import com.welbeno.altitudetracker.diagnostic.DiagLog
import com.welbeno.altitudetracker.sensor.NativeLocationProvider
import com.welbeno.altitudetracker.sensor.OrientationService
import com.welbeno.altitudetracker.sensor.PressureService
import com.welbeno.altitudetracker.ui.theme.AltitudeTrackerTheme
import com.welbeno.altitudetracker.ui.chart.AltitudeChart
import com.welbeno.altitudetracker.ui.dome.SkyDomeScreen
import com.welbeno.altitudetracker.ui.page.MainPage1Live
import com.welbeno.altitudetracker.ui.page.MainPage2Compare
import com.welbeno.altitudetracker.ui.page.MainPage3Sky
import com.welbeno.altitudetracker.ui.permission.PermissionScreen
import com.welbeno.altitudetracker.ui.settings.SettingsDialog
import com.welbeno.altitudetracker.viewmodel.AltitudeViewModel
import com.welbeno.altitudetracker.viewmodel.CompassViewModel
import com.welbeno.altitudetracker.data.UserPreferences
import kotlin.math.roundToInt

/** The launcher activity: creates the app's parts, joins them and shows [AppContent]. */
class MainActivity : ComponentActivity() {

    /**
     * Set in onCreate, which Android always runs before onStart and onStop, so both lifecycle
     * methods below can use these without an initialisation check.
     */
    private lateinit var altitudeViewModel: AltitudeViewModel
    private lateinit var compassViewModel: CompassViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appContext = applicationContext
        // The same preferences object feeds the altitude view model, the compass indoor-mode
        // observer and the composed UI, so a change made in the settings dialog reaches all three.
        val userPreferences = UserPreferences.getInstance(appContext)
        DiagLog.init(appContext)
        // Loaded before the view models, so the first location already resolves a country.
        LocationLookup.init(appContext)

        // Created once per onCreate and handed to both initializers, so the two view models share
        // one provider instead of each opening its own.
        val locationProvider = NativeLocationProvider(appContext)
        // ViewModelProvider calls an initializer only when this activity has no stored instance of
        // that class. On a configuration change the existing view models are returned, and the
        // services built here are not created again.
        val factory = viewModelFactory {
            initializer {
                AltitudeViewModel(
                    locationProvider,
                    PressureService(appContext),
                    PressureRepository(AppDatabase.getInstance(appContext).pressureReadingDao()),
                    userPreferences,
                    appContext,
                )
            }
            initializer {
                // The activity itself, so the service can read the display rotation.
                CompassViewModel(OrientationService(this@MainActivity), locationProvider, SunCalculator(), MoonCalculator())
            }
        }
        // Each lookup below is keyed by class, so it picks the initializer that builds that class.
        val provider = ViewModelProvider(this, factory)
        altitudeViewModel = provider[AltitudeViewModel::class.java]
        compassViewModel = provider[CompassViewModel::class.java]
        // The compass view model is given the indoor-mode flow itself rather than a snapshot, so
        // later changes from the settings dialog keep reaching it.
        compassViewModel.observeIndoorMode(userPreferences.indoorMode)

        MeasurementScheduler.schedule(appContext)

        setContent {
            // Collected as state so that a theme change from the settings dialog recomposes the
            // whole tree under the new theme.
            val themeMode by userPreferences.themeMode.collectAsState()
            AltitudeTrackerTheme(themeMode = themeMode) {
                Surface(color = MaterialTheme.colorScheme.background) {
                    AppContent(altitudeViewModel, compassViewModel, userPreferences)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // lifecycleScope belongs to this activity, so any work launched in it is cancelled when
        // the activity is destroyed. The matching stop in onStop halts the view models while the
        // screen is hidden.
        altitudeViewModel.start(lifecycleScope)
        compassViewModel.start()
    }

    override fun onStop() {
        // Stopped before super.onStop, mirroring onStart, where they start only after
        // super.onStart has run.
        altitudeViewModel.stop()
        compassViewModel.stop()
        super.onStop()
    }
}

/**
 * Chooses between the permission screen and the main screen. The main screen shows once either
 * location permission exists, either from an earlier grant or from the permission screen's
 * callback.
 */
@Composable
fun AppContent(
    altitudeViewModel: AltitudeViewModel,
    compassViewModel: CompassViewModel,
    userPreferences: UserPreferences,
    modifier: Modifier = Modifier,
) {
    // This is not saved across recreation. After a recreation, the remembered system check below
    // finds the permission already granted and covers the same case.
    var permissionGranted by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Check initial permission state
    val alreadyGranted = remember {
        // Remembered with no keys, so the system is asked once each time AppContent enters
        // composition. Fine or coarse alone is enough; for example, a user who grants only coarse
        // location still reaches MainContent.
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    // The main screen appears only if one of the two flags is true. When the permission screen
    // reports success, permissionGranted flips to true and the recomposition swaps in MainContent.
    if (!alreadyGranted && !permissionGranted) {
        PermissionScreen(
            onPermissionGranted = { permissionGranted = true },
            modifier = modifier,
        )
    } else {
        MainContent(
            altitudeViewModel = altitudeViewModel,
            compassViewModel = compassViewModel,
            userPreferences = userPreferences,
            modifier = modifier,
        )
    }
}

/**
 * Turns view-model and preference flows into state and hands plain values down. The composables
 * below never touch the flows themselves.
 */
@Composable
private fun MainContent(
    altitudeViewModel: AltitudeViewModel,
    compassViewModel: CompassViewModel,
    userPreferences: UserPreferences,
    modifier: Modifier = Modifier,
) {
    // Altitude state
    val gpsAltitude by altitudeViewModel.gpsAltitude.collectAsState()
    // Each collected value recomposes MainContent when it changes, so every page receives the
    // latest snapshot.
    val barometerAltitude by altitudeViewModel.barometerAltitude.collectAsState()
    val isBarometerBlocked by altitudeViewModel.isBarometerBlocked.collectAsState()
    val pressureTrend by altitudeViewModel.pressureTrend.collectAsState()
    val minAltitude by altitudeViewModel.minAltitudeToday.collectAsState()
    val maxAltitude by altitudeViewModel.maxAltitudeToday.collectAsState()
    val isCalibrated by altitudeViewModel.isCalibrated.collectAsState()
    val readings24h by altitudeViewModel.readings24h.collectAsState()

    // Settings state
    val themeMode by userPreferences.themeMode.collectAsState()
    val stormAlertEnabled by userPreferences.stormAlertEnabled.collectAsState()
    val showCompassDebug by userPreferences.showCompassDebug.collectAsState()
    val indoorMode by userPreferences.indoorMode.collectAsState()
    // This is local UI state only: it is remembered, not saved, so the dialog closes if the
    // activity is recreated.
    var showSettings by remember { mutableStateOf(false) }

    // Compass state
    val azimuth by compassViewModel.azimuthDegrees.collectAsState()
    val tiltDegrees by compassViewModel.tiltDegrees.collectAsState()
    val isCompassBlocked by compassViewModel.isCompassBlocked.collectAsState()
    val needsCalibration by compassViewModel.needsCalibration.collectAsState()
    val compassDebug by compassViewModel.debugInfo.collectAsState()
    val isGpsReady by compassViewModel.isGpsReady.collectAsState()
    val sunResult by compassViewModel.sunResult.collectAsState()
    val moonResult by compassViewModel.moonResult.collectAsState()
    val locationContext by compassViewModel.locationContext.collectAsState()

    // The whole screen scrolls vertically, so the settings row, chart, pager and dots scroll
    // together.
    Column(modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Settings gear button + dialog
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // This opens the dialog by setting the flag. The dialog's onDismiss clears the flag
            // again.
            IconButton(onClick = { showSettings = true }) {
                Icon(Icons.Default.Settings, contentDescription = "Settings")
            }
        }
        if (showSettings) {
            // Every change is written straight to userPreferences. The flows collected above then
            // feed the stored value back into this dialog and into the pages.
            SettingsDialog(
                selectedTheme = themeMode,
                onThemeChange = { userPreferences.setThemeMode(it) },
                showCompassDebug = showCompassDebug,
                onShowCompassDebugChange = { userPreferences.setShowCompassDebug(it) },
                indoorMode = indoorMode,
                onIndoorModeChange = { userPreferences.setIndoorMode(it) },
                stormAlertEnabled = stormAlertEnabled,
                onStormAlertEnabledChange = { userPreferences.setStormAlertEnabled(it) },
                onDismiss = { showSettings = false },
            )
        }

        // 24h chart; the pages below hold the altitude section themselves.
        val isPressureAvailable = altitudeViewModel.isPressureAvailable
        // The chart sits above the pager, so it stays on screen whichever page is selected.
        AltitudeChart(readings24h, Modifier, true)

        // Swipeable pager: Live (altitude + compass) → Compare (comparison + sky dome) → Sky
        val pagerState = rememberPagerState { 3 }
        // The page count of 3 must match the branches here and the dot count below. A page index
        // without a branch renders an empty page. The pages scroll themselves, so the pager gets
        // a bounded height inside this scrolling column.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth().height(LocalConfiguration.current.screenHeightDp.dp),
        ) { page ->
            when (page) {
                // Debug info is passed only while the preference is on, and null hides it.
                0 -> MainPage1Live(
                    gpsAltitudeMeters = gpsAltitude,
                    barometerAltitudeMeters = barometerAltitude,
                    isBarometerBlocked = isBarometerBlocked,
                    isPressureAvailable = isPressureAvailable,
                    pressureTrend = pressureTrend,
                    minAltitudeToday = minAltitude,
                    maxAltitudeToday = maxAltitude,
                    isCalibrated = isCalibrated,
                    onResetMinMax = { altitudeViewModel.resetMinMax() },
                    azimuthDegrees = azimuth,
                    tiltDegrees = tiltDegrees,
                    sunResult = sunResult,
                    moonResult = moonResult,
                    isCompassBlocked = isCompassBlocked,
                    needsCalibration = needsCalibration,
                    indoorMode = indoorMode,
                    compassDebug = if (showCompassDebug) compassDebug else null,
                    isGpsReady = isGpsReady,
                )
                // The comparison needs a location context and sun and moon results; until all
                // three exist the sky dome shows alone.
                1 -> {
                    // Copied into locals because delegated properties cannot be smart-cast. After
                    // the null check these locals are non-null and can fill MainPage2Compare's
                    // non-null parameters.
                    val context = locationContext
                    val sun = sunResult
                    val moon = moonResult
                    if (context != null && sun != null && moon != null) {
                        // ownAltitudeMeters prefers the barometer when pressure is available; for
                        // example, 312.6 m becomes 313. Otherwise it uses the GPS value rounded,
                        // or null if GPS has none yet.
                        MainPage2Compare(
                            gpsAltitudeMeters = gpsAltitude,
                            barometerAltitudeMeters = barometerAltitude,
                            isBarometerBlocked = isBarometerBlocked,
                            isPressureAvailable = isPressureAvailable,
                            pressureTrend = pressureTrend,
                            minAltitudeToday = minAltitude,
                            maxAltitudeToday = maxAltitude,
                            isCalibrated = isCalibrated,
                            onResetMinMax = { altitudeViewModel.resetMinMax() },
                            ownAltitudeMeters = if (isPressureAvailable) barometerAltitude.roundToInt()
                                else gpsAltitude?.roundToInt(),
                            locationContext = context,
                            sunResult = sun,
                            moonResult = moon,
                            azimuthDegrees = azimuth,
                        )
                    } else {
                        // Here the sun and moon results are passed still nullable, since at least
                        // one of the three values checked above is missing.
                        SkyDomeScreen(
                            sunResult = sunResult,
                            moonResult = moonResult,
                            azimuthDegrees = azimuth,
                        )
                    }
                }
                // The last page needs only the sun and moon results, which can still be null at
                // this point.
                2 -> MainPage3Sky(
                    sunResult = sunResult,
                    moonResult = moonResult,
                )
            }
        }
        // Page indicator dots
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // The count 3 must equal the pager's page count, or the dots and pages fall out of
            // step.
            repeat(3) { index ->
                val selected = pagerState.currentPage == index
                // The current page's dot is larger, 10 dp against 8 dp, and drawn in the primary
                // colour.
                val dotSize = if (selected) 10.dp else 8.dp
                val dotColor = if (selected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    // Unselected dots use the surface-variant content colour at 30% opacity, so
                    // they stay visible but recede.
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
                }
                Box(
                    modifier = Modifier
                        .padding(horizontal = 4.dp)
                        .size(dotSize)
                        .clip(CircleShape)
                        .background(dotColor),
                )
            }
        }
        // Leaves 8 dp below the dots at the end of the scrolling column.
        Spacer(modifier = Modifier.height(8.dp))
    }
}
