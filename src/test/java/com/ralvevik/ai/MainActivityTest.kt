/*
 * Drives MainActivity's Compose screen under Robolectric against a PaidBackend. The empty compose
 * rule attaches to whichever activity ActivityScenario launches, so each test launches its own
 * inside use, which closes it at the end. Server answers arrive on other threads, so text they
 * bring is awaited with waitUntil on the semantics tree.
 */
package com.ralvevik.ai

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = PaidBackend()

    @Before fun up() {
        backend.up()
        resetState()
    }

    @After fun down() = backend.stop()

    /**
     * onAllNodes finds nothing without failing, unlike onNode, so this can be polled until the
     * text appears.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun `the screen opens with both lines and the plans that load fetched`() {
        backend.pay("HK1", "sub", 30, subPlan())
        // Saved before launch so that App.load finds the code and fetches the sub line's plan.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("ralvevik", Context.MODE_PRIVATE)
            .edit().putString("code_sub", "HK1").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNode(hasText("独享固定IP") and isSelectable()).assertExists()
            compose.onNode(hasText("专线极速上网") and isSelectable()).assertExists()
            // The plan name appears only once load's server answer has reached the screen.
            compose.waitUntil(10_000) { shown("专线月卡") }
            // The sub line ends up selected because it has a plan and the fixed line has none.
            compose.onNode(hasText("专线极速上网") and isSelected()).assertExists()
            compose.onNodeWithText("香港").assertExists()
            // Selecting the fixed line swaps the input's hint to that line's text.
            compose.onNode(hasText("独享固定IP") and isSelectable()).performClick()
            compose.onNodeWithText("输入独享固定IP激活码").assertExists()
        }
    }

    @Test fun `a typed code is activated, nothing happens for an empty field, unpaid shows the rejection, paid the plan`() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // An empty field sends nothing: no busy state and no error.
            compose.onNodeWithText("激活").performClick()
            compose.waitForIdle()
            assertFalse(App.state.busy)
            assertTrue(App.state.errors.isEmpty())

            // The code field is the one node that takes text input.
            compose.onNode(hasSetTextAction()).performTextInput("nope")
            compose.onNodeWithText("激活").performClick()
            compose.waitUntil(10_000) { shown("激活码无效") }

            backend.pay("TOKYO1", "fixed", 30, fixedPlan())
            // Replacement, not input, so "nope" is not kept in front; the lower-case code is still
            // accepted.
            compose.onNode(hasSetTextAction()).performTextReplacement("tokyo1")
            compose.onNodeWithText("激活").performClick()
            compose.waitUntil(10_000) { shown("东京独享") }
            compose.onNodeWithText("日本").assertExists()
            compose.onNodeWithText("30 天").assertExists()
            assertEquals("✅ 独享固定IP激活成功，到期 ${App.day(App.state.plans["fixed"]!!.expiresAt)}", App.state.message)
            compose.onNodeWithText(App.state.message).assertExists()
        }
    }
}
