/*
 * Launches MainActivity under Robolectric and checks that the four bottom destinations are
 * selectable nodes. It then checks that tapping the library tab selects it and shows the
 * "Wszystkie" chip. It has no DeviceRule, so it runs on whatever settings the process already
 * holds.
 */
package pl.ralvilix.mors

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithBottomNavigationAndSwitchesDestination() {
        listOf("Nadawanie", "Biblioteka", "Nauka", "Ustawienia").forEach {
            rule.onNode(hasText(it) and isSelectable()).assertExists()
        }
        val libraryTab = hasText("Biblioteka") and isSelectable()
        rule.onNode(libraryTab).performClick()
        rule.onNode(libraryTab).assertIsSelected()
        rule.onNodeWithText("Wszystkie").assertExists()
    }
}
