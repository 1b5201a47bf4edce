/*
 * Tests that BootReceiver starts SoundControlService after a boot or an app update only when both
 * start-on-boot and serviceEnabled are on, and that it ignores other broadcasts. The repository
 * singleton is cleared before each test, so the receiver reads the settings written here.
 */
package com.aldato.app.service

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.aldato.app.data.RuleRepository
import com.aldato.app.resetRuleRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun forgetInstance() = resetRuleRepository()

    /**
     * Sets both switches, delivers one broadcast, and returns the service start it caused, or
     * null. nextStartedService removes what it returns, so successive calls cannot see each
     * other's starts.
     */
    private fun receive(action: String, startOnBoot: Boolean, serviceEnabled: Boolean): Intent? {
        RuleRepository.get(app).apply {
            update { it.copy(startOnBoot = startOnBoot) }
            this.serviceEnabled = serviceEnabled
        }
        BootReceiver().onReceive(app, Intent(action))
        return shadowOf(app).nextStartedService
    }

    @Test
    fun startsListeningAfterBootOrUpdateOnlyWhenBothSwitchesAreOn() {
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            assertEquals(
                SoundControlService::class.java.name,
                receive(action, startOnBoot = true, serviceEnabled = true)?.component?.className,
            )
        }
        assertNull(receive(Intent.ACTION_BOOT_COMPLETED, startOnBoot = true, serviceEnabled = false))
        assertNull(receive(Intent.ACTION_BOOT_COMPLETED, startOnBoot = false, serviceEnabled = true))
        // An unrelated broadcast starts nothing, even with both switches on.
        assertNull(receive(Intent.ACTION_SCREEN_ON, startOnBoot = true, serviceEnabled = true))
    }
}
