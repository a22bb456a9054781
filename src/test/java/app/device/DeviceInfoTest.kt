package app.device

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {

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
        assertEquals("1970-01-01 08:00:00", DeviceInfo.formatTime(0L))
        assertEquals("2023/11/15 06:13", DeviceInfo.formatTime(1_700_000_000_000L, "yyyy/MM/dd HH:mm"))
        val before = DeviceInfo.formatTime(System.currentTimeMillis())
        val now = DeviceInfo.getCurrentTime()
        assertTrue(now >= before && now <= DeviceInfo.formatTime(System.currentTimeMillis()))
    }

    @Test
    fun batteryLevelIsAPercentage() {
        assertEquals(-1, DeviceInfo.getBatteryLevel(context))
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
        assertEquals(37, DeviceInfo.getBatteryLevel(context))
    }
}
