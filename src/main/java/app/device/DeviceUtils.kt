/*
 * Gathers stateless helpers that read device, display, package, permission, location and
 * notification state through Android system services, and that open system settings, URLs or alarm
 * screens through intents. Most of them branch on Build.VERSION.SDK_INT, using the newer API where
 * it exists and an older call or raw action string below it. Some helpers build on each other:
 * getNavigationBarPosition compares getScreenSize with getRealScreenSize, and hasNoHardwareKeys
 * starts from hasPermanentMenuKey. The only mutable shared state is the public version flags and
 * isPortraitLayoutForced, which callers may overwrite.
 */
package app.device

import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.AlarmClock
import android.provider.Settings
import android.provider.Settings.SettingNotFoundException
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Display
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import rs.lib.mp.ContextHolder
import rs.lib.mp.Log
import rs.lib.mp.Log2
import java.io.File
import java.lang.reflect.InvocationTargetException
import kotlin.math.pow
import kotlin.math.sqrt

object DeviceUtils {
    /**
     * The version flags are computed once, when the object is first loaded, and are plain vars, so
     * any caller assignment changes them for every later reader.
     */
    @JvmField
    var isLollipopOrLater = Build.VERSION.SDK_INT >= 21
    private var isOreoOrLater = Build.VERSION.SDK_INT >= 26
    @JvmField
    var isMarshmallowOrLater = Build.VERSION.SDK_INT >= 23

    /** True on phone-sized screens (smallest width under 600 dp), which keep the portrait layouts. */
    val isPortraitOnly: Boolean
        get() = ContextHolder.getContext().resources.configuration.smallestScreenWidthDp < 600

    /** Set to keep the portrait layouts whatever the orientation. */
    @JvmField
    var isPortraitLayoutForced = false

    /**
     * Compares the UI mode manager's current mode type with the television mode, so a device
     * running in a TV UI mode counts as a television.
     */
    @JvmStatic
    fun isTelevision(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Opens the system page of a single notification channel of this app. Nothing catches
     * ActivityNotFoundException here, so a missing settings screen reaches the caller.
     */
    @JvmStatic
    fun openChannelSettings(context: Context, channelId: String?) {
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        context.startActivity(intent)
    }

    @JvmStatic
    fun openNotificationSettings(context: Context) {
        val intent = Intent()
        // Each API range needs its own form: API 26 and later use the public action with
        // EXTRA_APP_PACKAGE, 21 to 25 use the raw action with the app_package and app_uid extras,
        // and older releases fall back to the app details screen.
        if (Build.VERSION.SDK_INT >= 26) {
            // for 26
            intent.action = android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else if (Build.VERSION.SDK_INT >= 21) {
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra(
                "app_package",
                context.packageName
            )
            intent.putExtra(
                "app_uid",
                context.applicationInfo.uid
            )
        } else {
            // todo: for <= 20
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.data = Uri.parse("package:" + context.packageName)
        }
        // If no activity handles the chosen action, the error is shown as a short translated toast
        // instead of being thrown.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, rs.lib.mp.locale.Translator.translate("Error"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the location source settings. A missing handler is silently ignored, so the caller
     * gets no signal when nothing opens.
     */
    fun openLocationSettings(activity: Activity) {
        try {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * A null URL is logged as an exception and ignored. NEW_TASK lets the start succeed when the
     * held context is not an Activity, and a missing browser is logged rather than thrown.
     */
    @JvmStatic
    fun openUrl(url: String?) {
        if (url == null) {
            Log.logException(IllegalArgumentException("url missing"))
            return
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse(url)
        try {
            ContextHolder.getContext().startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log2.error(e)
        }
    }

    @JvmStatic
    fun getScreenDiagonal(context: Context): Double {
        val window = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = window.defaultDisplay
        val metrics = DisplayMetrics()
        window.defaultDisplay.getMetrics(metrics)
        // Divides pixel sizes by densityDpi to get inches, then applies Pythagoras. For example,
        // 1080x1920 px at 480 dpi gives 2.25 and 4.0 inches, so sqrt(5.0625 + 16) ≈ 4.59.
        return sqrt((display.width / metrics.densityDpi.toDouble()).pow(2.0) + (display.height / metrics.densityDpi.toDouble()).pow(2.0))
    }

    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Builds, but does not start, an intent for this app's system details page. Its URI has the
     * form package:<packageName>.
     */
    @JvmStatic
    fun createAppDetailsIntent(context: Context): Intent {
        val intent = Intent()
        intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", context.packageName, null)
        return intent
    }

    /**
     * API 19 and later show the alarm list, and older releases open the set-alarm screen instead.
     * NEW_TASK lets callers start the intent from any context.
     */
    @JvmStatic
    fun createAlarmIntent(): Intent {
        val intent: Intent
        intent = if (Build.VERSION.SDK_INT >= 19) {
            Intent(AlarmClock.ACTION_SHOW_ALARMS)
        } else {
            // todo: what we should do here
            Intent(AlarmClock.ACTION_SET_ALARM)
        }
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return intent
    }

    /**
     * Computes max heap minus used heap, where used heap is total minus free, all in MB. For
     * example, max 256, total 100 and free 40 give 256 − 60 = 196 MB still obtainable.
     */
    @JvmStatic
    val availableMemoryMb: Double
        get() = ((Runtime.getRuntime().maxMemory()) / (1024 * 1024).toDouble()
                - (Runtime.getRuntime().totalMemory() / (1024 * 1024).toDouble() - Runtime.getRuntime()
            .freeMemory() / (1024 * 1024).toDouble()))

    /**
     * Prefers the external cache directory. If that is null or its lookup throws
     * NullPointerException, the internal cacheDir is returned instead.
     */
    @JvmStatic
    fun getCacheDirectory(context: Context): File? {
        var file: File? = null
        try {
            file = context.externalCacheDir
        } catch (e: NullPointerException) {
            Log.logException(e)
        }
        if (file == null) {
            file = context.cacheDir
        }
        return file
    }

    @JvmStatic
    fun getNavigationBarHeight(context: Context): Float {
        val res = context.resources
        val resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the system dimen does not exist, so a device without it
        // reports a height of 0.
        return if (resourceId > 0) {
            res.getDimensionPixelSize(resourceId).toFloat()
        } else 0f
    }

    /**
     * Compares the app-visible display size with the real size. A narrower width is checked first
     * and returns 2; otherwise a shorter height returns 1, and 0 means no gap. For example,
     * 1080x1920 against a real 1080x2040 returns 1.
     */
    @JvmStatic
    fun getNavigationBarPosition(context: Context): Int {
        val screen = getScreenSize(context)
        val realScreen = getRealScreenSize(context)

        if (screen.x < realScreen.x) return 2
        return if (screen.y < realScreen.y) 1 else 0
    }

    /**
     * Returns -1 when this package's own info cannot be found.
     */
    @JvmStatic
    fun getVersionCode(context: Context): Int {
        var result = -1
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            result = packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return result
    }

    /**
     * Below API 23 this always returns true. From 23 on, it asks the package manager whether this
     * package holds the permission.
     */
    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean {
        if (Build.VERSION.SDK_INT >= 23) {
            val packageName = context.packageName
            val pm = context.packageManager
            return if (pm.checkPermission(permission, packageName) != PackageManager.PERMISSION_GRANTED) {
                false
            } else true
        }
        return true
    }

    /**
     * Returns true only when the device has neither a permanent menu key nor a hardware back key.
     * The back-key check runs only if no menu key was found.
     */
    @JvmStatic
    fun hasNoHardwareKeys(context: Context?): Boolean {
        var r = hasPermanentMenuKey(context)
        r = if (!r) KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) else r
        return !r
    }

    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= 19) {
            var locationMode = 0
            // A missing LOCATION_MODE setting is printed and treated as LOCATION_MODE_OFF, so it
            // reports disabled.
            locationMode = try {
                Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
            } catch (e: SettingNotFoundException) {
                e.printStackTrace()
                Settings.Secure.LOCATION_MODE_OFF
            }
            locationMode != Settings.Secure.LOCATION_MODE_OFF
        } else {
            // Below API 19 there is no mode setting, so location counts as enabled when the
            // allowed-providers string is non-empty.
            val locationProviders: String =
                Settings.Secure.getString(context.contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
            !TextUtils.isEmpty(locationProviders)
        }
    }

    /**
     * Only activities matching with CATEGORY_DEFAULT are counted, so the result is true when
     * startActivity could find at least one such activity.
     */
    @JvmStatic
    fun isIntentResolvable(context: Context, intent: Intent): Boolean {
        return context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size > 0
    }

    @JvmStatic
    fun isLargeHeap(context: Context): Boolean {
        var r = false
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Masks the application flags with FLAG_LARGE_HEAP to test whether the manifest
            // requests a large heap. A missing package is logged and returns false.
            val heap = packageInfo.applicationInfo!!.flags and ApplicationInfo.FLAG_LARGE_HEAP
            if (heap == ApplicationInfo.FLAG_LARGE_HEAP) r = true
        } catch (e: PackageManager.NameNotFoundException) {
            Log2.error(e)
        }
        return r
    }

    @JvmStatic
    val isJellyBeanMr2OrLater: Boolean
        get() = Build.VERSION.SDK_INT >= 18

    @JvmStatic
    fun isLocationServiceEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // API 28 and later ask the manager directly. Before that, location counts as on if either
        // the GPS or the network provider is enabled, and a provider query that throws is logged
        // and counts as off.
        if (Build.VERSION.SDK_INT >= 28) {
            return locationManager.isLocationEnabled
        }
        var gpsEnabled = false
        var networkEnabled = false
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (e: Exception) {
            Log.logException(e)
        }
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
            Log.logException(e)
        }
        return gpsEnabled || networkEnabled
    }

    /**
     * Below API 26 there are no channels, so the app-wide notification switch decides. From 26 on,
     * a null or empty id returns false.
     */
    @JvmStatic
    fun isNotificationChannelEnabled(context: Context, channelId: String?): Boolean {
        if (Build.VERSION.SDK_INT < 26) {
            return areNotificationsEnabled(context)
        }
        if (TextUtils.isEmpty(channelId)) return false
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A channel that does not exist yet counts as enabled. An existing channel is enabled
        // unless its importance is IMPORTANCE_NONE.
        val channel = manager.getNotificationChannel(channelId) ?: return true
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * GET_ACTIVITIES only widens the returned info. Presence alone is decided by whether
     * NameNotFoundException is thrown.
     */
    @JvmStatic
    fun isPackageInstalled(context: Context, packagename: String): Boolean {
        val pm = context.packageManager
        return try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Returns false below API 23 and from API 30 on. In between, it returns true when no rationale
     * should be shown and the permission is still denied.
     */
    @JvmStatic
    fun isPermissionPermanentlyDenied(activity: Activity, permission: String): Boolean {
        if (Build.VERSION.SDK_INT < 23) return false
        if (Build.VERSION.SDK_INT >= 30) return false
        return if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
            true
        } else false
    }

    /**
     * Matches known emulator product names exactly, plus any product that starts with
     * sdk_phone_x86.
     */
    @JvmStatic
    val isEmulator: Boolean
        get() {
            if (Build.PRODUCT == "google_sdk" || Build.PRODUCT == "sdk") return true
            if (Build.PRODUCT.indexOf("sdk_phone_x86") == 0 || Build.PRODUCT == "sdk_x86" || Build.PRODUCT == "vbox86p" || Build.PRODUCT == "sdk_google_atv_x86") return true
            return false
        }

    /**
     * API 20 and later report on when any display is in STATE_ON. Older releases use
     * PowerManager.isScreenOn.
     */
    @JvmStatic
    fun isScreenOn(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return if (Build.VERSION.SDK_INT >= 20) {
            isAnyDisplayOn(context)
        } else {
            pm.isScreenOn
        }
    }

    private fun isAnyDisplayOn(context: Context): Boolean {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val displays = displayManager.displays
        for (display in displays) {
            if (display.state == Display.STATE_ON) return true
        }
        return false
    }

    /**
     * Compares the class name against every running service the activity manager returns;
     * Int.MAX_VALUE asks for all of them.
     */
    @JvmStatic
    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * srcQuality is used only by the legacy constructor below API 21. From 21 on, the stream type
     * is converted into AudioAttributes.
     */
    fun createSoundPool(maxStreams: Int, streamType: Int, srcQuality: Int): SoundPool {
        if (Build.VERSION.SDK_INT >= 21) {
            val attr = AudioAttributes.Builder().setLegacyStreamType(streamType).build()
            return SoundPool.Builder().setMaxStreams(maxStreams).setAudioAttributes(attr).build()
        } else {
            @Suppress("DEPRECATION")
            return SoundPool(maxStreams, streamType, srcQuality)
        }
    }

    /**
     * Returns the size available to the app, which can be smaller than getRealScreenSize when
     * system decorations take part of the screen.
     */
    @Suppress("DEPRECATION")
    fun getScreenSize(context: Context): Point {
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val size = Point()
        display.getSize(size)
        return size
    }

    /**
     * API 17 and later use getRealSize. API 14 to 16 read the raw size through reflection, and
     * failures are ignored. Below 14, or when reflection fails, the point stays (0, 0).
     */
    fun getRealScreenSize(context: Context): Point {
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val size = Point()
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(size)
        } else if (Build.VERSION.SDK_INT >= 14) {
            try {
                size.x = Display::class.java.getMethod("getRawWidth").invoke(display) as Int
                size.y = Display::class.java.getMethod("getRawHeight").invoke(display) as Int
            } catch (e: IllegalAccessException) {
            } catch (e: InvocationTargetException) {
            } catch (e: NoSuchMethodException) {
            }
        }
        return size
    }

    @TargetApi(14)
    fun hasPermanentMenuKey(context: Context?): Boolean {
        // A null context throws, since ViewConfiguration.get needs one.
        return ViewConfiguration.get(context!!).hasPermanentMenuKey()
    }
}
