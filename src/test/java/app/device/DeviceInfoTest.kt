/*
 * Checks each DeviceInfo method against Robolectric's simulated device, setting the matching
 * shadow state first and then asserting the exact text or number returned. Time formatting is
 * pinned to GMT+08:00 for every test, and the machine's zone is restored afterwards. Some tests
 * reach past the simulation: the CPU count reads the host's /sys folder, the MAC test mocks
 * NetworkInterface statically, and the su test writes a file under /su on the host disk.
 */
package app.device

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.telephony.TelephonyManager
import io.mockk.every
import io.mockk.mockk
import io.mockk.mockkStatic
import io.mockk.unmockkStatic
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.ShadowWifiManager
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.NetworkInterface
import java.util.Collections
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {

    /**
     * Captured when the test instance is built, before setUp changes the default, so tearDown can
     * restore the host zone and later tests in the same JVM are not left in GMT+08:00.
     */
    private val machineZone = TimeZone.getDefault()
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"))
    }

    @After
    fun tearDown() {
        TimeZone.setDefault(machineZone)
    }

    @Test
    fun formatsTimeInTheDefaultZone() {
        // Epoch 0 in GMT+08:00 is 08:00:00 on 1970-01-01. 1,700,000,000,000 ms is 2023-11-14
        // 22:13:20 UTC, which becomes 2023/11/15 06:13 once eight hours are added and the custom
        // pattern drops the seconds.
        assertEquals("1970-01-01 08:00:00", DeviceInfo.formatTime(0L))
        assertEquals("2023/11/15 06:13", DeviceInfo.formatTime(1_700_000_000_000L, "yyyy/MM/dd HH:mm"))
        val before = DeviceInfo.formatTime(System.currentTimeMillis())
        val now = DeviceInfo.getCurrentTime()
        // Comparing strings works because the default pattern is fixed width with the largest unit
        // first, so text order equals time order. Reading the clock before and after brackets
        // getCurrentTime.
        assertTrue(now >= before && now <= DeviceInfo.formatTime(System.currentTimeMillis()))
    }

    /**
     * Installs a package whose versionName, install times and label feed the map fields checked
     * below, while flags decides the systemApp value.
     */
    private fun installApp(packageName: String, label: String, flags: Int = 0) {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            versionName = "2.1"
            firstInstallTime = 0L
            lastUpdateTime = 1_700_000_000_000L
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
                this.flags = flags
            }
        })
    }

    @Test
    fun listsInstalledAppsWithoutUnlabelledOnes() {
        installApp("com.example.notes", "Notes")
        installApp("com.example.settings", "Settings", ApplicationInfo.FLAG_SYSTEM)
        installApp("com.example.hidden", "")
        val apps = DeviceInfo.getInstalledAppList(context).associateBy { it["packageName"] }
        // Each entry is a map of strings. versionCode carries versionName, lastTime is
        // 1,700,000,000,000 ms shown in GMT+08:00, and systemApp is "2" without FLAG_SYSTEM and
        // "1" with it.
        assertEquals(
            hashMapOf(
                "firstTime" to "1970-01-01 08:00:00", "lastTime" to "2023-11-15 06:13:20", "name" to "Notes",
                "packageName" to "com.example.notes", "versionCode" to "2.1", "systemApp" to "2"
            ),
            apps["com.example.notes"]
        )
        assertEquals("1", apps["com.example.settings"]!!["systemApp"])
        // An app whose label is empty is left out of the list, and a null context gives an empty
        // list instead of throwing.
        assertFalse(apps.containsKey("com.example.hidden"))
        assertTrue(DeviceInfo.getInstalledAppList(null).isEmpty())
    }

    @Test
    fun batteryLevelIsAPercentage() {
        // Before any battery broadcast the method returns -1. After a sticky broadcast with level
        // 37 of scale 100, it returns 37.
        assertEquals(-1, DeviceInfo.getBatteryLevel(context))
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
        assertEquals(37, DeviceInfo.getBatteryLevel(context))
    }

    @Test
    fun reportsBuildIdentity() {
        ShadowBuild.setModel("Pixel 9")
        ShadowBuild.setBrand("google")
        ShadowBuild.setVersionRelease("15")
        // No ShadowBuild setter is used for Build.CPU_ABI here, so the static field is written by
        // reflection.
        ReflectionHelpers.setStaticField(Build::class.java, "CPU_ABI", "arm64-v8a")
        assertEquals(
            listOf("Pixel 9", "google", "15", "arm64-v8a"),
            listOf(DeviceInfo.getModel(), DeviceInfo.getBrand(), DeviceInfo.getOsVersion(), DeviceInfo.getCpuAbi())
        )
    }

    @Test
    fun countsOnlyNumberedCpuFolders() {
        // The expected count comes from the host's real folder with the same pattern. This passes
        // only where /sys/devices/system/cpu exists and lists entries, which cpus > 0 checks.
        val cpus = File("/sys/devices/system/cpu/").list()!!.count { it.matches(Regex("cpu[0-9]*")) }
        assertTrue(cpus > 0)
        assertEquals("$cpus", DeviceInfo.getCpuCoreCountText())
    }

    @Test
    fun reportsMemoryFromActivityManager() {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            availMem = 1_500_000_000L
            totalMem = 4_000_000_000L
        })
        // getMemoryMap returns availMem and totalMem as raw bytes. getMemoryUsage shows them in
        // units of 1,000,000,000 bytes with two decimals, so 1,500,000,000 gives 1.50 GB.
        assertEquals(hashMapOf("freeMemory" to 1_500_000_000L, "totalMemory" to 4_000_000_000L), DeviceInfo.getMemoryMap(context))
        assertEquals("1.50 GB/4.00 GB", DeviceInfo.getMemoryUsage(context))
    }

    @Test
    fun reportsScreenResolution() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).apply {
            setRealWidth(1080)
            setRealHeight(2400)
            setDensityDpi(420)
        }
        assertEquals("1080×2400 -420", DeviceInfo.getScreenResolution(context))
    }

    @Test
    fun reportsExternalStorage() {
        // ShadowStatFs counts 4096-byte blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 300_000, 250_000)
        // freeSpace follows the available blocks, not the free ones: 250,000 × 4096 =
        // 1,024,000,000 and 1,000,000 × 4096 = 4,096,000,000, shown as 1.02 GB/4.10 GB.
        assertEquals(hashMapOf("freeSpace" to 1_024_000_000L, "totalSpace" to 4_096_000_000L), DeviceInfo.getStorageSpace())
        assertEquals("1.02 GB/4.10 GB", DeviceInfo.getStorageUsage(context))
    }

    /**
     * Builds a mock interface that answers only name and hardwareAddress, the two values the MAC
     * lookup is given here.
     */
    private fun networkInterface(name: String, address: ByteArray?) = mockk<NetworkInterface> {
        every { this@mockk.name } returns name
        every { hardwareAddress } returns address
    }

    @Test
    fun readsOnlyWlan0MacAddress() {
        val mac = byteArrayOf(0x02, 0x1A, -0x50, 0x0F, 0x7C, -1)
        // Static mocking replaces NetworkInterface for the whole JVM, so the finally block must
        // undo it even when an assertion fails.
        mockkStatic(NetworkInterface::class)
        try {
            every { NetworkInterface.getNetworkInterfaces() } returns Collections.enumeration(
                listOf(networkInterface("eth0", byteArrayOf(1, 2, 3, 4, 5, 6)), networkInterface("wlan0", null))
            )
            // eth0's address is ignored, and a wlan0 with a null address gives an empty string.
            assertEquals("", DeviceInfo.getWlanMacAddress())
            every { NetworkInterface.getNetworkInterfaces() } returns Collections.enumeration(
                listOf(networkInterface("eth0", byteArrayOf(1, 2, 3, 4, 5, 6)), networkInterface("wlan0", mac))
            )
            // Bytes are printed unsigned in upper-case hex, joined by colons, so -0x50 becomes B0
            // and -1 becomes FF.
            assertEquals("02:1A:B0:0F:7C:FF", DeviceInfo.getWlanMacAddress())
        } finally {
            unmockkStatic(NetworkInterface::class)
        }
    }

    /**
     * Adds Office and then Home, and connects to the given id. The test relies on ids counting up
     * from 0 in adding order, so id 1 is Home. Each call adds both networks again.
     */
    private fun connectWifi(networkId: Int) {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        for (ssid in listOf("\"Office\"", "\"Home\"")) {
            wifiManager.addNetwork(WifiConfiguration().apply { SSID = ssid })
        }
        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(networkId) })
    }

    @Test
    fun readsConnectedNetworkSsid() {
        connectWifi(1)
        assertEquals("Home", DeviceInfo.getWifiSsid(context))
        connectWifi(7)
        // No stored network has id 7, so the SSID is empty. For a network that is found, the
        // surrounding quotes are stripped.
        assertEquals("", DeviceInfo.getWifiSsid(context))
    }

    @Test
    fun reportsWifiSignalLevel() {
        ShadowWifiManager.setSignalLevelInPercent(0.5f)
        // Half signal strength is expected to read as level 2, returned as text.
        assertEquals("2", DeviceInfo.getWifiSignalLevel(context))
    }

    @Test
    fun detectsEmulator() {
        val telephony = shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // With no activity resolving a tel: dial intent, the device counts as an emulator.
        assertTrue(DeviceInfo.isEmulator(context)) // no dialer
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:123456")),
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply {
                    packageName = "com.example.dialer"
                    name = "com.example.dialer.Dial"
                    applicationInfo = ApplicationInfo().apply { packageName = "com.example.dialer" }
                }
            }
        )
        telephony.setNetworkOperatorName("Carrier")
        // Once dialing resolves and the operator has an ordinary name, the device counts as real.
        // The operator name Android on its own flips the result back.
        assertFalse(DeviceInfo.isEmulator(context))
        telephony.setNetworkOperatorName("Android")
        assertTrue(DeviceInfo.isEmulator(context))
        telephony.setNetworkOperatorName("Carrier")
        // The operator is reset first, so that only the fingerprint beginning with generic makes
        // the result true.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15/release-keys")
        assertTrue(DeviceInfo.isEmulator(context))
    }

    @Test
    fun findsOnlyAnExecutableSu() {
        // Assumes the host has no executable su wherever the method looks.
        assertEquals(0, DeviceInfo.checkSuBinary())
        // Remembered so that the finally block removes /su only if this test created it.
        val folderExisted = File("/su").exists()
        val su = File("/su/bin/su")
        su.parentFile!!.mkdirs()
        try {
            su.writeText("#!/bin/sh\n")
            su.setExecutable(true)
            assertEquals(1, DeviceInfo.checkSuBinary())
            // Passing false for ownerOnly clears the execute bit for every user, after which the
            // method returns 0 for the same file.
            su.setExecutable(false, false)
            assertEquals(0, DeviceInfo.checkSuBinary())
        } finally {
            su.delete()
            if (!folderExisted) File("/su").deleteRecursively()
        }
    }
}
