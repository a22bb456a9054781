/*
 * Collects device facts on demand: installed apps, battery, model, CPU, memory, storage, Wi-Fi,
 * emulator signs and an su check. Each public method reads the platform or the file system fresh
 * and keeps nothing between calls. The object's two public vars are never read or written by these
 * methods. Several readers return an empty string, 0 or -1 on failure instead of throwing.
 * formatTime is the shared helper that turns timestamps into text for the app list and
 * getCurrentTime.
 */
package app.device

import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager
import android.text.format.Formatter
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.io.File
import java.io.FileFilter
import java.net.NetworkInterface
import java.text.SimpleDateFormat

object DeviceInfo {

    /**
     * 格式化时间
     *
     * @param timestamp 时间戳
     */
    fun formatTime(timestamp: Long, pattern: String = "yyyy-MM-dd HH:mm:ss"): String {
        // A new formatter is built on each call with the default locale and time zone, so a
        // pattern like the default gives "2024-01-05 09:03:07"-style local time.
        val sdf = SimpleDateFormat(pattern)
        return sdf.format(timestamp)
    }

    /**
     * 获取应用列表
     */
    fun getInstalledAppList(context: Context?): MutableList<HashMap<String, Any?>> {
        val pkgInfos = ArrayList<HashMap<String, Any?>>()
        // A null context yields an empty, still mutable list.
        if (context == null) {
            return pkgInfos
        }
        // MATCH_UNINSTALLED_PACKAGES also returns packages that were uninstalled but kept their
        // data.
        val packages = context.packageManager.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES)

        for (pkg in packages) {
            val appName: String = pkg.applicationInfo!!.loadLabel(context.packageManager).toString()
            val packageName = pkg.packageName
            val isSystemApp: Boolean = isSystemApp(pkg)
            // Packages whose label or package name is empty are left out of the result.
            if (appName.isNotEmpty() && packageName.isNotEmpty()) {
                val pkgInfo = HashMap<String, Any?>()
                pkgInfo["firstTime"] = formatTime(pkg.firstInstallTime)
                pkgInfo["lastTime"] = formatTime(pkg.lastUpdateTime)
                pkgInfo["name"] = appName
                pkgInfo["packageName"] = packageName
                // The "versionCode" key holds the version name string, not the numeric code.
                pkgInfo["versionCode"] = pkg.versionName
                pkgInfo["systemApp"] = if (isSystemApp) "1" else "2" // "2" 代表非系统应用
                pkgInfos.add(pkgInfo)
            }
        }
        return pkgInfos
    }

    /**
     * 获取电池电量
     */
    fun getBatteryLevel(context: Context): Int {
        // Passing a null receiver registers nothing and only returns the last sticky battery
        // broadcast, or null if there is none.
        val batteryStatus: Intent? = ContextWrapper(context).registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        return batteryStatus?.run {
            val level: Int = getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale: Int = getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Integer percentage: level 45 with scale 100 gives 45, level 3 with scale 5 gives 60;
            // with no broadcast the method returns -1.
            level * 100 / scale
        } ?: -1
    }

    /**
     * 设备型号
     */
    fun getModel(): String {
        return Build.MODEL
    }

    /**
     * 获取品牌
     */
    fun getBrand(): String {
        return Build.BRAND
    }

    var cpuCount: Int? = 0

    var cachedText: String = ""

    // 只接受 cpu 后面全是数字的目录，如 cpu0、cpu1
    private val cpuDirFilter = FileFilter { file ->
        val name = file.name
        // Every character after "cpu" must be a digit; a name of exactly "cpu" passes because the
        // loop runs zero times.
        if (name.startsWith("cpu")) {
            for (i in 3 until name.length) {
                if (name[i] < '0' || name[i] > '9') {
                    return@FileFilter false
                }
            }
            return@FileFilter true
        }
        false
    }

    /**
     * CPU核数
     */
    fun getCpuCoreCountText(): String {
        // Concatenation with "" turns the count into text, such as "8".
        return "" + countCpus()
    }

    private fun countCpus(): Int {
        try {
            // listFiles returns null when the directory can't be listed, which is reported as 0.
            val files = File("/sys/devices/system/cpu/").listFiles(cpuDirFilter)
            return files?.size ?: 0
        } catch (e: SecurityException) {
        }
        return 0
    }

    /**
     * CPU架构，是32位还是64位；
     */
    fun getCpuAbi(): String {
        // The primary ABI name reported by the build.
        return Build.CPU_ABI
    }

    fun getCurrentTime(): String {
        return formatTime(System.currentTimeMillis())
    }

    /**
     * 获取内存可用值和总值
     */
    fun getMemoryMap(context: Context): HashMap<String, Long> {
        // Both values are in bytes; availMem is what the system considers available, not only
        // unused pages.
        val mActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        mActivityManager.getMemoryInfo(memoryInfo)
        val totalMemory = memoryInfo.totalMem
        val freeMemory = memoryInfo.availMem
        val map = HashMap<String, Long>()
        map["freeMemory"] = freeMemory
        map["totalMemory"] = totalMemory
        return map
    }

    fun getMemoryUsage(context: Context): String {
        val mi = ActivityManager.MemoryInfo()
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)
        val availableBytes: Long = mi.availMem

        //系统当前可用内存。
        val memoryAvailable = Formatter.formatFileSize(context, availableBytes)
        val totalBytes: Long = mi.totalMem

        //系统总内存。
        val memoryTotal = Formatter.formatFileSize(context, totalBytes)
        return "$memoryAvailable/$memoryTotal"
    }

    /**
     * 屏幕分辨率
     */
    fun getScreenResolution(context: Context): String {
        val metrics = DisplayMetrics()
        val mWindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        mWindowManager.defaultDisplay.getRealMetrics(metrics)
        // getRealMetrics includes the system bars, giving text such as "1080×2340 -440" (width,
        // height, then density in dpi).
        return "${metrics.widthPixels}×${metrics.heightPixels} -${metrics.densityDpi}"
    }

    fun getStorageUsage(context: Context): String {
        val rootPath: File = Environment.getExternalStorageDirectory()
        val sf = StatFs(rootPath.path)
        val blockSize = sf.blockSizeLong
        val blockCount = sf.blockCountLong
        val availableBlocks = sf.availableBlocksLong
        // Bytes are block size times block count: 4096-byte blocks times 1,000,000 blocks is
        // 4,096,000,000 bytes.
        val totalBytes: Long = blockSize * blockCount

        //可用储存空间。
        val availableSpace = Formatter.formatFileSize(context, availableBlocks * blockSize)

        //总储存空间。
        val totalSpace = Formatter.formatFileSize(context, totalBytes)
        return "$availableSpace/$totalSpace"
    }

    /**
     * 获取存储空间可用值和总值
     */
    fun getStorageSpace(): HashMap<String, Long> {
        val rootPath = Environment.getExternalStorageDirectory()
        val sf = StatFs(rootPath.path)
        val blockSize: Long = sf.blockSizeLong
        val blockCount: Long = sf.blockCountLong
        val availableBlocks: Long = sf.availableBlocksLong
        val map = HashMap<String, Long>()
        // Both values are raw bytes for the external storage root, using the same block arithmetic
        // as getStorageUsage.
        map["freeSpace"] = availableBlocks * blockSize
        map["totalSpace"] = blockCount * blockSize
        return map
    }

    /*
     * 获取 android 版本号
     */
    fun getOsVersion(): String {
        return Build.VERSION.RELEASE
    }

    /**
     * 获取WLAN Mac Address地址
     */
    fun getWlanMacAddress(): String {
        var mac: String? = null
        try {
            val networkInterfaceList = NetworkInterface.getNetworkInterfaces()
            while (networkInterfaceList.hasMoreElements()) {
                val ni = networkInterfaceList.nextElement()
                // Interfaces without a hardware address are skipped before the name is checked.
                val macAddr = ni?.hardwareAddress ?: continue
                if (ni.name != "wlan0") continue // wlan0代表wifi
                val buffer = StringBuilder()
                for (b in macAddr) {
                    // Each byte becomes two uppercase hex digits plus a colon; Java's formatter
                    // treats a negative byte as unsigned, so bytes 0x02, 0x00, 0xAB give
                    // "02:00:AB:".
                    buffer.append(String.format("%02X:", b))
                }
                if (buffer.isNotEmpty()) {
                    // Drops the trailing colon left by the loop.
                    buffer.deleteCharAt(buffer.length - 1)
                }
                mac = buffer.toString()
                break
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returns "" when no wlan0 interface with an address is found or enumeration throws.
        return mac ?: ""
    }

    // 获取当前WIFI SSID
    fun getWifiSsid(context: Context): String {
        var ssid = ""
        try {
            val mWifiManager: WifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The current connection's network id is matched against the saved configurations to
            // find its SSID.
            val curWifiNetworkId: Int = mWifiManager.connectionInfo.networkId
            val wifiConfigList: List<WifiConfiguration> = mWifiManager.configuredNetworks
            for (wifiConfig in wifiConfigList) {
                if (wifiConfig.networkId == curWifiNetworkId) {
                    ssid = wifiConfig.SSID
                    break
                }
            }
            if (ssid.contains("\"")) {
                // Saved SSIDs are stored in quotes, so "\"Home\"" becomes Home.
                ssid = ssid.replace("\"", "")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ssid
    }

    // 获取当前WIFI信号强度，5档，取值范围0-4
    fun getWifiSignalLevel(context: Context): String {
        var signal = ""
        try {
            val mWifiManager: WifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo: WifiInfo = mWifiManager.connectionInfo
            if (wifiInfo.ssid != null) {
                // calculateSignalLevel maps the RSSI in dBm onto 5 buckets, 0 to 4; the result is
                // "" when the SSID is null or the call throws.
                signal = WifiManager.calculateSignalLevel(wifiInfo.rssi, 5).toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return signal
    }

    /**
     * 是否为模拟器
     */
    fun isEmulator(context: Context): Boolean {
        val fingerprint = Build.FINGERPRINT
        // Build-property checks come first and return as soon as any one matches.
        if (fingerprint.startsWith("generic") || fingerprint.lowercase().contains("vbox")
            || fingerprint.lowercase().contains("test-keys") || Build.MODEL.contains("google_sdk")
            || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86")
            || Build.MANUFACTURER.contains("Genymotion")
            || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
            || Build.PRODUCT == "google_sdk"
        ) return true

        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val operatorName = manager.networkOperatorName.lowercase()
        // An operator name of "android", compared case-insensitively, is treated as an emulator.
        if ("android" == operatorName) return true
        val intent = Intent()
        intent.data = Uri.parse("tel:123456")
        intent.action = Intent.ACTION_DIAL
        // If no activity can handle a dial intent, the device is reported as an emulator.
        return intent.resolveActivity(context.packageManager) == null
    }

    /**
     * 检测是否 root
     */
    fun checkSuBinary(): Int {
        val paths =
            arrayOf("/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/", "/su/bin/")
        var result = 0
        // Directories are tried in order and the scan stops at the first executable su, returning
        // 1; otherwise 0.
        for (path in paths) {
            try {
                val suBinary = File("${path}su")
                if (suBinary.exists() && suBinary.canExecute()) {
                    result = 1
                    Log.i("TAG", "find su in : $path")
                    break
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // An exception ends the whole scan, so later directories are not checked and the
                // result stays 0.
                break
            }
        }
        return result
    }

    /**
     * 是否为系统应用
     */
    fun isSystemApp(pInfo: PackageInfo): Boolean {
        // True when the FLAG_SYSTEM bit is set in the application flags; getInstalledAppList uses
        // this for its "1"/"2" marker.
        return (pInfo.applicationInfo!!.flags and ApplicationInfo.FLAG_SYSTEM) != 0
    }
}
