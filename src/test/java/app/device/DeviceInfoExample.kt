/*
 * Sets up a Robolectric application context with battery, memory, storage, Wi-Fi and package
 * state, then calls every DeviceInfo method once and prints each result under the method's name.
 * All fixtures are placed before the first call, because DeviceInfo reads them back through the
 * same context and shadows. Nothing is asserted, and the output is meant to be read by a person.
 */
package app.device

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Environment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWifiInfo

/**
 * The example: gives Robolectric's simulated phone a state, then prints what each DeviceInfo call
 * returns. Run it with `mvn -q test -Dtest=DeviceInfoExample`; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceInfoExample {

    /**
     * Runs as a JUnit test so that Robolectric can build the simulated context, and it passes
     * whenever no call throws.
     */
    @Test
    fun printEachCall() {
        val context: Context = RuntimeEnvironment.getApplication()
        // A sticky broadcast stays registered, so a later read of ACTION_BATTERY_CHANGED gets
        // these extras. DeviceInfoTest expects level over scale as a percentage, which here is
        // 3400/4000 = 85.
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 3400)
                .putExtra(BatteryManager.EXTRA_SCALE, 4000)
        )
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            availMem = 3_200_000_000L
            totalMem = 8_000_000_000L
        })
        // Counts are in 4096-byte blocks. 31,250,000 total blocks make 128,000,000,000 bytes, and
        // 11,500,000 available blocks make 47,104,000,000 bytes, which DeviceInfoTest's format
        // would show as 47.10 GB/128.00 GB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 31_250_000, 12_000_000, 11_500_000)
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // addNetwork returns the id given to the stored configuration, and the connection info
        // must carry that same id for getWifiSsid to find the SSID. The SSID is stored with its
        // quotes.
        val networkId = wifiManager.addNetwork(WifiConfiguration().apply { SSID = "\"HomeWifi\"" })
        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(networkId) })
        val app = PackageInfo().apply {
            packageName = "com.example.notes"
            versionName = "3.2.1"
            firstInstallTime = 1_700_000_000_000L
            lastUpdateTime = 1_760_000_000_000L
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.example.notes"
                nonLocalizedLabel = "Notes"
            }
        }
        // Installing the package makes it visible to getInstalledAppList, while isSystemApp is
        // handed the same PackageInfo, whose flags stay 0.
        shadowOf(context.packageManager).installPackage(app)

        // A linked map keeps insertion order, so the printout follows the order below. Unlike
        // DeviceInfoTest, formatTime uses the host's default zone here, so its text varies by
        // machine, and getCurrentTime changes on each run.
        val results = linkedMapOf<String, Any?>(
            "formatTime" to DeviceInfo.formatTime(app.firstInstallTime),
            "getCurrentTime" to DeviceInfo.getCurrentTime(),
            "getInstalledAppList" to DeviceInfo.getInstalledAppList(context),
            "isSystemApp" to DeviceInfo.isSystemApp(app),
            "getBatteryLevel" to DeviceInfo.getBatteryLevel(context),
            "getModel" to DeviceInfo.getModel(),
            "getBrand" to DeviceInfo.getBrand(),
            "getOsVersion" to DeviceInfo.getOsVersion(),
            "getCpuAbi" to DeviceInfo.getCpuAbi(),
            "getCpuCoreCountText" to DeviceInfo.getCpuCoreCountText(),
            "getMemoryMap" to DeviceInfo.getMemoryMap(context),
            "getMemoryUsage" to DeviceInfo.getMemoryUsage(context),
            "getScreenResolution" to DeviceInfo.getScreenResolution(context),
            "getStorageUsage" to DeviceInfo.getStorageUsage(context),
            "getStorageSpace" to DeviceInfo.getStorageSpace(),
            "getWlanMacAddress" to DeviceInfo.getWlanMacAddress(),
            "getWifiSsid" to DeviceInfo.getWifiSsid(context),
            "getWifiSignalLevel" to DeviceInfo.getWifiSignalLevel(context),
            "isEmulator" to DeviceInfo.isEmulator(context),
            "checkSuBinary" to DeviceInfo.checkSuBinary(),
        )
        results.forEach { (call, result) -> println("$call: $result") }
    }
}
