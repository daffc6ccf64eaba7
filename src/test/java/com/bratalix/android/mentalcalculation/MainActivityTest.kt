/*
 * Robolectric tests that drive MainActivity through its launcher intent, tapping keypad buttons
 * found by their labels and advancing the main looper's clock to play timed rounds. The tests
 * share state only through the default shared preferences: a test seeds them before start() and
 * reads them afterwards. Every test must call start() before any helper that touches activity,
 * because controller is set there. playRound and lastTotal give the expected answer, and answer
 * types it and presses OK.
 */
package com.bratalix.android.mentalcalculation

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.TextViewCompat
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.google.android.gms.ads.AdView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * This is the store the settings screen writes, so values put here before start() are the ones
     * the activity reads when it is created.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so each use reads the controller again; after recreate() it yields the new
     * instance.
     */
    private val activity get() = controller.get()

    /** Starts the launcher activity that the manifest names, as the device does. */
    private fun start() {
        // This is null when the manifest declares no launcher, and !! then fails the test.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<MainActivity>
        // setup() takes the activity through create, start and resume, so its views exist when
        // start() returns.
        controller = Robolectric.buildActivity(cls, intent).setup()
    }

    /**
     * Delayed posts on the main looper run only when this moves the virtual clock forward, so
     * round timing is controlled through ms.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun display() = text(R.id.mainNumberDisplay)
    private val startButton get() = activity.findViewById<Button>(R.id.startButton)
    private val retryButton get() = activity.findViewById<Button>(R.id.retryButton)
    /**
     * Resolves the boolean isLightTheme attribute of the activity's current theme; a nonzero data
     * value means a light theme.
     */
    private fun isLightTheme() = TypedValue().also {
        activity.theme.resolveAttribute(androidx.appcompat.R.attr.isLightTheme, it, true)
    }.data != 0

    /**
     * Depth-first search from the decor view for the first Button whose text equals label; !!
     * makes a missing key fail the test.
     */
    private fun key(label: String): Button {
        fun find(v: View): Button? = when {
            v is Button && v.text == label -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)!!
    }

    private fun type(vararg labels: String) = labels.forEach { key(it).performClick() }

    /** Plays a round of the default 3 numbers at 500 ms each and returns their total. */
    private fun playRound(): Int {
        startButton.performClick()
        // 2000 ms is more than the 300 ms before the first number appears (see the round test)
        // plus three 500 ms steps.
        idle(2000)
        return lastTotal()
    }

    /**
     * randomNums holds the round's numbers followed by LAST_MARK_NUMBER, so the sum stops at the
     * mark, e.g. [12, 45, 30, mark] gives 87.
     */
    private fun lastTotal() = activity.randomNums.takeWhile { it != LAST_MARK_NUMBER }.sum()

    private fun answer(value: Int) {
        // Each character of the decimal form is its own key, e.g. -23 becomes "-", "2", "3"; the
        // start button, which reads OK while answering, then submits.
        type(*value.toString().map { it.toString() }.toTypedArray())
        startButton.performClick()
    }

    @Test
    fun startShowsMainScreenInChosenThemeWithStoredScore() {
        // 2 right out of 3 gives 66%, not 67%, so the average is truncated (66.6 drops to 66).
        prefs.edit().putString("prefs_theme", "Dark").putInt("total_try", 3).putInt("correct_num", 2).apply()
        start()
        assertFalse(isLightTheme())
        assertEquals("Mental Calculation", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("2/3", text(R.id.scoreView))
        assertEquals("Average: 66%", text(R.id.averageView))
        assertEquals("Start", startButton.text)
        assertTrue(retryButton.isEnabled)
        (0..9).forEach { key(it.toString()) }
        key("-"); key("DEL")
    }

    @Test
    fun roundFlashesTheSetNumbersThenOpensKeypadAndOk() {
        prefs.edit().putString("prefs_digits", "2").putString("prefs_times", "4").apply()
        start()
        startButton.performClick()
        // The try is counted when the round starts, before any answer is given.
        assertEquals(1, prefs.getInt("total_try", 0))
        assertEquals("OK", startButton.text)
        assertFalse(startButton.isEnabled || retryButton.isEnabled)
        idle(300)
        assertEquals(" ${activity.randomNums[0]} ", display())
        idle(400)
        assertEquals("", display())
        // Typing while numbers are still flashing leaves the display unchanged.
        type("5")
        assertEquals("", display())
        // After 300 + 400 + 1450 = 2150 ms all four numbers have passed, and the mark follows them
        // at index 4.
        idle(1450)
        assertTrue(activity.randomNums.take(4).all { it in 10..99 })
        assertEquals(LAST_MARK_NUMBER, activity.randomNums[4])
        type("5")
        assertEquals("5", display())
        // OK stays disabled for a moment after the keypad opens; a further 150 ms is enough to
        // enable it.
        assertFalse(startButton.isEnabled)
        idle(150)
        assertTrue(startButton.isEnabled)
        assertFalse(retryButton.isEnabled)
    }

    @Test
    fun keypadTypesMinusOnlyFirstNoLeadingZeroAndDeletes() {
        start()
        // The first "-" is kept; the "0" right after it is dropped as a leading zero; the second
        // "-" is ignored; the last "0" is appended, giving "-10".
        type("-", "0", "1", "-", "0")
        assertEquals("-10", display())
        type("DEL", "DEL", "DEL", "DEL")
        assertEquals("", display())
        // A lone "0" takes no further digits, so "7" is dropped.
        type("0", "7")
        assertEquals("0", display())
    }

    @Test
    fun okChecksRightWrongAndEmptyAnswers() {
        start()
        answer(playRound())
        // A right answer shows ○. A wrong one shows the true total, and so does an empty one,
        // which counts as wrong.
        assertEquals("○", display())
        assertEquals("1/1", text(R.id.scoreView))
        assertEquals("Average: 100%", text(R.id.averageView))
        assertEquals("Start", startButton.text)
        assertTrue(retryButton.isEnabled)
        val total = playRound()
        answer(total + 1)
        assertEquals(total.toString(), display())
        assertEquals("1/2", text(R.id.scoreView))
        val empty = playRound()
        startButton.performClick()
        assertEquals(empty.toString(), display())
        // 1 right out of 3 gives 33%.
        assertEquals("Average: 33%", text(R.id.averageView))
        assertEquals(1, prefs.getInt("correct_num", 0))
    }

    @Test
    fun retryReplaysTheLastNumbersAtRetrySpeedThenShowsTotal() {
        // The settings test pairs "60" with 1000 ms and "30" with 2000 ms, so the retry replays at
        // 1000 ms per number.
        prefs.edit().putString("prefs_speed_retry", "60").apply()
        start()
        val total = playRound()
        answer(total)
        retryButton.performClick()
        assertFalse(retryButton.isEnabled)
        // At 900 ms the previous ○ is still shown, and the first number appears by 1100 ms.
        idle(900)
        assertEquals("○", display())
        idle(200)
        assertEquals(" ${activity.randomNums[0]} ", display())
        idle(4000)
        // After the replay the display shows the total rather than ○.
        assertEquals(total.toString(), display())
        assertTrue(retryButton.isEnabled)
    }

    @Test
    fun settingsScreenStoresChoicesThatMainScreenReads() {
        start()
        // The Settings item starts SettingsActivity; Robolectric only records the intent, so the
        // test builds that activity itself.
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        val intent = shadowOf(activity).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // The only fragment is the SettingsFragment added in onCreate.
        val screen = settings.supportFragmentManager.fragments[0] as PreferenceFragmentCompat
        // setValue and setChecked persist to shared preferences directly, as a tap in the dialog
        // would.
        fun choose(key: String, value: String) = screen.findPreference<ListPreference>(key)!!.setValue(value)
        fun switchOn(key: String) = screen.findPreference<SwitchPreferenceCompat>(key)!!.setChecked(true)
        choose("prefs_theme", "Dark")
        choose("prefs_digits", "3")
        choose("prefs_times", "5")
        choose("prefs_speed", "60")
        choose("prefs_speed_retry", "30")
        choose("prefs_font_size", "100")
        listOf("prefs_minus", "prefs_less", "prefs_fixed_font_size").forEach { switchOn(it) }
        // Pausing and resuming makes MainActivity read the changed settings again.
        controller.pause().resume()
        // Digits 3 and times 5 pass through unchanged; speeds 60 and 30 become 1000 and 2000 ms.
        assertEquals(listOf(3, 5, 1000, 2000),
            listOf(activity.numOfDigits, activity.calcCnt, activity.repeatInterval, activity.repeatIntervalRetry))
        val display = activity.findViewById<TextView>(R.id.mainNumberDisplay)
        // With fixed font size on, the chosen size 100 becomes the display's autosize maximum.
        assertEquals(100, TextViewCompat.getAutoSizeMaxTextSize(display))
        assertTrue(prefs.getBoolean(context.getString(R.string.prefs_minus), false))
        assertTrue(prefs.getBoolean(context.getString(R.string.prefs_less), false))
        // The theme is applied only when the activity is created, so it is recreated before the
        // check.
        controller.recreate()
        assertFalse(isLightTheme())
    }

    @Test
    fun resetPutsScoreBackToInitialTexts() {
        prefs.edit().putInt("total_try", 3).putInt("correct_num", 2).apply()
        start()
        shadowOf(activity).clickMenuItem(R.id.action_reset)
        assertEquals("0/0", text(R.id.scoreView))
        assertEquals("Average: -%", text(R.id.averageView))
        // Missing keys default to -1, so a sum of 0 requires both keys to be stored as 0.
        assertEquals(0, prefs.getInt("total_try", -1) + prefs.getInt("correct_num", -1))
    }

    @Test
    fun scoreShowsOnlyAfterATryAndSurvivesResetDuringRound() {
        start()
        assertEquals("0/0", text(R.id.scoreView))
        startButton.performClick()
        // The reset comes after this round's try was already counted, yet the right answer still
        // shows 1/1.
        shadowOf(activity).clickMenuItem(R.id.action_reset)
        idle(2000)
        answer(lastTotal())
        assertEquals("1/1", text(R.id.scoreView))
        assertEquals("Average: 100%", text(R.id.averageView))
    }

    @Test
    fun formItemsOpenTheBrowserOrToastWithoutOne() {
        start()
        shadowOf(activity).clickMenuItem(R.id.action_form_answer)
        val answerForm = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, answerForm.action)
        assertTrue(answerForm.dataString!!.endsWith("/viewform?usp=sf_link"))
        shadowOf(activity).clickMenuItem(R.id.action_form_view)
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.endsWith("/viewanalytics"))
        // With this on, startActivity throws when no activity resolves the intent, as on a device
        // without a browser, and the activity answers with a toast.
        shadowOf(context).checkActivities(true)
        shadowOf(activity).clickMenuItem(R.id.action_form_view)
        assertEquals("No browser found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingWithAStreakAsksWithTheAdViewAndNoStays() {
        start()
        answer(playRound())
        // One right answer and then a wrong one leave a best streak of 1.
        answer(playRound() + 1)
        // finish() is intercepted to show the dialog, so the activity is not finishing yet.
        activity.finish()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(activity.isFinishing)
        assertEquals("Best streak: 1", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        val ad = dialog.findViewById<AdView>(R.id.adView)!!
        // idle lets the dismissal run before the check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle(100)
        assertFalse(activity.isFinishing)
        activity.finish()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        // Each dialog builds its own AdView.
        assertNotSame(ad, again.findViewById<AdView>(R.id.adView))
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(100)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingWithoutAStreakClosesAtOnce() {
        start()
        answer(playRound() + 1)
        activity.finish()
        assertTrue(activity.isFinishing)
        // Robolectric clears the dialogs between tests, so null means none was shown here.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun randomNumbersKeepDigitRangeSignColumnAndNeverZero() {
        start()
        // 200 draws with the defaults: all are positive and have exactly two digits.
        assertTrue(List(200) { activity.getRandomNumber(2) }.all { it in 10..99 })
        prefs.edit().putBoolean("prefs_minus", true).putBoolean("prefs_less", true).apply()
        controller.pause().resume()
        // With minus and less on, draws may be negative or shorter but are never zero and never
        // over two digits.
        val mixed = List(200) { activity.getRandomNumber(2) }
        assertTrue(mixed.all { it != 0 && abs(it) <= 99 })
        assertTrue(mixed.any { it < 0 } && mixed.any { it in 1..9 })
        // A negative number gets only a trailing space, unlike the space on each side that the
        // flash shows.
        assertEquals("-7 ", activity.getAdjustedStringNumber(-7))
    }

    @Test
    fun adsLoadOnceOnFirstNumberAndStartLogsTwoEvents() {
        start()
        // The analytics stub logs "name params", so the text before the first space is the event
        // name; start() logs "selected" and then "score".
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg.substringBefore(' ') }
        assertEquals(listOf("selected", "score"), events)
        // The AdView stub logs nothing, so these entries come from the app's own logging under
        // tag.
        fun adLoads() = ShadowLog.getLogsForTag(tag).count { it.msg == "ad loadAd" }
        startButton.performClick()
        assertEquals(0, adLoads())
        idle(300)
        // The ad loads when the first number appears at 300 ms, not when Start is pressed.
        assertEquals(1, adLoads())
        idle(2000)
        startButton.performClick()
        playRound()
        // A second round does not load the ad again.
        assertEquals(1, adLoads())
    }
}
