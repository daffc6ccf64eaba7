/*
 * Runs a timed mental-addition drill. Start flashes a series of random numbers, the user types
 * their sum on the digit buttons, and OK grades the answer against a running total and updates a
 * score stored in preferences. onResume copies the settings into fields that the timed loops and
 * getRandomNumber read. The start button's label holds the round state: "start" begins a round and
 * switches the label to "OK", and "OK" grades the answer and switches it back. randomNums keeps
 * the last series, ended by a 0 mark, so Retry can play it again at its own speed.
 */
package com.bratalix.android.mentalcalculation

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.math.floor
import kotlin.math.pow

/**
 * End-of-series mark written after the last number of a round. It can't clash with a real number
 * because getRandomNumber's lower bound is at least 1, and the minus option only negates that
 * value.
 */
const val LAST_MARK_NUMBER = 0

const val PREFS_TOTAL_TRY = "total_try"

const val PREFS_CORRECT_NUM = "correct_num"

const val tag = "test"

private lateinit var firebaseAnalytics: FirebaseAnalytics

class MainActivity : AppCompatActivity() {
    /**
     * Holds the numbers of the latest round followed by LAST_MARK_NUMBER, so a round can write at
     * most 499 numbers plus the mark.
     */
    var randomNums: IntArray = IntArray(500)
    private lateinit var mAdView: AdView
    private var isNeedtoTryAdLoad = true

    override fun onResume() {
        super.onResume()

        val prefs: SharedPreferences =  PreferenceManager.getDefaultSharedPreferences(this)
        Log.d(tag, "theme:" + prefs.getString(getString(R.string.prefs_theme), getString(R.string.def_theme)) )

        // These preferences are stored as strings and converted with toInt; the converted values
        // are used from the next round on.
        numOfDigits = prefs.getString(getString(R.string.prefs_digits), getString(R.string.def_digits)).toInt()
        calcCnt = prefs.getString(getString(R.string.prefs_times), getString(R.string.def_times)).toInt()
        // Speed is a count per minute turned into milliseconds per number, e.g. 120 gives
        // 60000/120 = 500 ms.
        repeatInterval = 60000/prefs.getString(getString(R.string.prefs_speed), getString(R.string.def_speed)).toInt()
        repeatIntervalRetry = 60000/prefs.getString(getString(R.string.prefs_speed_retry), getString(R.string.def_speed)).toInt()
        optionMinus = prefs.getBoolean(getString(R.string.prefs_minus), false)
        optionLess = prefs.getBoolean(getString(R.string.prefs_less), false)

        val mainDisplay = findViewById<TextView>(R.id.mainNumberDisplay)
        // With a fixed size, uniform auto-size stays on but is capped between 12 px and the chosen
        // size, so long numbers can still shrink.
        if (prefs.getBoolean(getString(R.string.prefs_fixed_font_size), false)) {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(mainDisplay, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mainDisplay, 12,
                prefs.getString(getString(R.string.prefs_font_size), getString(R.string.def_font_size)).toInt(),
                1, TypedValue.COMPLEX_UNIT_PX)
        } else {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(mainDisplay, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isNeedtoTryAdLoad = true

        val prefs: SharedPreferences =  PreferenceManager.getDefaultSharedPreferences(this)

        // テーマ設定
        when (prefs.getString(getString(R.string.prefs_theme), getString(R.string.def_theme))) {
            "Gray" -> setTheme(R.style.MyCustomTheme_Gray)
            "Dark" -> setTheme(R.style.MyCustomTheme_Dark)
            "Light" -> setTheme(R.style.AppTheme_NoActionBar)
        }

        // The setTheme calls above have to come before this inflation, or the views won't use the
        // chosen theme.
        setContentView(R.layout.activity_main)

        setSupportActionBar(findViewById(R.id.toolbar))

        val startBtn = findViewById<Button>(R.id.startButton)
        val retryBtn = findViewById<Button>(R.id.retryButton)
        // Locks or unlocks both buttons and the on-screen keypad together while numbers are being
        // flashed.
        val setButtonsEnabled = {enable:Boolean -> startBtn.isEnabled = enable; retryBtn.isEnabled = enable; enableInput = enable;}

        val mainDisplay = findViewById<TextView>(R.id.mainNumberDisplay)
        val scoreView = findViewById<TextView>(R.id.scoreView)
        val avrView = findViewById<TextView>(R.id.averageView)

        // The score is restored only when there is at least one try, which keeps the division
        // non-zero. The average is an integer percentage, e.g. 7 correct of 9 gives 700/9 = 77%.
        if (prefs.getInt(PREFS_TOTAL_TRY, 0) > 0) {
            scoreView.text = prefs.getInt(PREFS_CORRECT_NUM, 0).toString() + "/" + prefs.getInt(PREFS_TOTAL_TRY, 0)
            avrView.text = getString(R.string.text_average) + (prefs.getInt(PREFS_CORRECT_NUM, 0)*100 / prefs.getInt(PREFS_TOTAL_TRY, 0)).toString() + "%"

        }

        // Replays the stored series at the retry speed without drawing new numbers, touching the
        // score or changing the start button's label.
        retryBtn.setOnClickListener{
            setButtonsEnabled(false)

            var currentCnt = 0
            val handler = Handler()
            handler.postDelayed(object : Runnable {
                override fun run() {
                    // Stops at the 0 mark, waits one more interval, then shows the sum and unlocks
                    // the buttons. If no round has run yet, the array is all zeros, so the total
                    // (0) appears after one interval.
                    if (randomNums[currentCnt] == LAST_MARK_NUMBER || currentCnt >= randomNums.size) {
                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                mainDisplay.text = total.toString()
                                setButtonsEnabled(true)
                            }
                        }, repeatIntervalRetry.toLong())
                    }
                    else {
                        val num = randomNums[currentCnt]
                        mainDisplay.text = getAdjustedStringNumber(num)
                        currentCnt++
                        handler.postDelayed(this, repeatIntervalRetry.toLong())
                        // Blanks the number at 70% of the interval so repeated equal values show
                        // as separate flashes, e.g. shown at 0 ms and cleared at 350 ms for 500
                        // ms.
                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                mainDisplay.text = ""
                            }
                        }, (repeatIntervalRetry * 0.7).toInt().toLong())
                    }

                }
            }, repeatIntervalRetry.toLong())

        }
        startBtn.setOnClickListener {

            if (startBtn.text == getString(R.string.btn_start)) {
                setButtonsEnabled(false)
                // The try is counted when the round starts, so a round that is never graded still
                // counts toward the total.
                prefs.edit().putInt(PREFS_TOTAL_TRY, prefs.getInt(PREFS_TOTAL_TRY, 0)+1).apply()


                total = 0
                val handler = Handler()

                var currentCnt = 0
                startBtn.setText(R.string.btn_ok)
                Log.d(tag, "startBtn set ok")
                // The first number appears after half an interval, and each later tick comes one
                // full interval after the previous one.
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        if (currentCnt < calcCnt) {
                            val num = getRandomNumber(numOfDigits)

                            total += num
                            randomNums[currentCnt] = num
                            mainDisplay.text = getAdjustedStringNumber(num)
                            currentCnt++

                            handler.postDelayed(this, repeatInterval.toLong())
                            handler.postDelayed(object : Runnable {
                                override fun run() {
                                    mainDisplay.text = ""
                                    // Once the last number is cleared, only the keypad is
                                    // unlocked. The start button waits for the next tick, and
                                    // Retry stays locked until OK is pressed.
                                    if (currentCnt == calcCnt) enableInput = true

                                }
                            }, (repeatInterval * 0.7).toInt().toLong())
                        }
                        else {
                            // 0 marks the end of the sequence for the retry playback
                            randomNums[currentCnt] = LAST_MARK_NUMBER
                            // The mark sits at index calcCnt, right after the last number.
                            startBtn.isEnabled = true
                        }
                    }
                }, (repeatInterval.toLong())/2)
            } else if (startBtn.text == getString(R.string.btn_ok)) {

                Log.d(tag, "click ok!")
                try {
                    // An empty display or a lone "-" fails to parse and is graded as wrong in the
                    // catch block below. Either way the correct sum replaces the input unless the
                    // answer was right.
                    if (mainDisplay.text.toString().toInt() == total) {
                        Log.d(tag, "correct!");
                        mainDisplay.text = "○"
                        prefs.edit().putInt(PREFS_CORRECT_NUM, prefs.getInt(PREFS_CORRECT_NUM, 0) + 1).apply()

                        // The current streak of correct answers; the best streak feeds the quit
                        // dialog in finish.
                        consecutiveTimes++
                        if (maxConsecutiveTimes < consecutiveTimes) maxConsecutiveTimes = consecutiveTimes
                    } else {
                        mainDisplay.text = total.toString()
                        consecutiveTimes = 0
                    }
                } catch(e: NumberFormatException) {
                    mainDisplay.text = total.toString()
                    consecutiveTimes = 0
                }

                // Keeps the denominator at least 1, e.g. if the score was reset while a round was
                // in progress.
                if (prefs.getInt(PREFS_TOTAL_TRY, 0) <= 0) prefs.edit().putInt(PREFS_TOTAL_TRY, 1).apply()
                scoreView.text = prefs.getInt(PREFS_CORRECT_NUM, 0).toString() + "/" + prefs.getInt(PREFS_TOTAL_TRY, 1)
                avrView.text = getString(R.string.text_average) + (prefs.getInt(PREFS_CORRECT_NUM, 0)*100 / prefs.getInt(PREFS_TOTAL_TRY, 1)).toString() + "%"


                // Switching the label back to start means the next press begins a new round
                // instead of grading again.
                startBtn.setText(R.string.btn_start)
                setButtonsEnabled(true)
            }

        }


        // Logs the chosen settings and the stored score each time the activity is created.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        val bundle = Bundle()
        bundle.putInt("digits", prefs.getString(getString(R.string.prefs_digits), getString(R.string.def_digits)).toInt())
        bundle.putInt("times", prefs.getString(getString(R.string.prefs_times), getString(R.string.def_times)).toInt())
        bundle.putInt("speed", prefs.getString(getString(R.string.prefs_speed), getString(R.string.def_speed)).toInt())
        firebaseAnalytics.logEvent("selected", bundle)

        val bundle2 = Bundle()
        bundle2.putInt("total_try", prefs.getInt(PREFS_TOTAL_TRY, 0))
        bundle2.putInt("correct_num", prefs.getInt(PREFS_CORRECT_NUM, 0))
        firebaseAnalytics.logEvent("score", bundle2)
    }

    /**
     * The first call also starts loading the ad for the quit dialog. The number is drawn uniformly
     * from the digit range: for 3 digits, lower = 100 and upper = 999, giving 900 values. With
     * optionLess, the digit count is first picked from 1 to numDigits, and with optionMinus the
     * result is negated about half the time.
     */
    internal fun getRandomNumber(numDigits: Int): Int {

        if (isNeedtoTryAdLoad) {
            MobileAds.initialize(this) { }
            Log.d(tag, "ad initilize")

            loadAd()

            Log.d(tag, "ad loadAd")
        }

        val digits = if (optionLess) (Math.random()*numDigits).toInt() + 1 else numDigits
        val digitUpper = 10.0.pow(digits).toInt() - 1
        val digitLower = 10.0.pow(digits - 1).toInt()
        val result = floor(Math.random() * (digitUpper - digitLower + 1)).toInt() + digitLower
        if (optionMinus && (Math.random() > 0.5)) return -result
        return result
    }

    /**
     * Pads non-negative numbers with a leading space so they line up with negatives: 42 becomes "
     * 42 " and -42 becomes "-42 ".
     */
    internal fun getAdjustedStringNumber(num: Int): CharSequence {
        return if (num < 0) {
            StringBuilder()
        } else {
            StringBuilder().append(' ')
        }.append(num).append(' ').toString()
    }

    /**
     * Inflates the quit dialog's layout and loads an ad into its AdView. finish builds its dialog
     * from finishDialogView, so this has to have run before that dialog is shown.
     */
    private fun loadAd() {
        finishDialogView = layoutInflater.inflate(R.layout.dialog_finish_app, null)
        mAdView = finishDialogView.findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder()
            .build()
        mAdView.loadAd(adRequest)
        isNeedtoTryAdLoad = false

    }

    /**
     * Closes at once until the user has at least one correct answer. After that it asks first and
     * adds the best streak to the message.
     */
    override fun finish() {
        // アプリを終了する前に確認ダイアログを表示する
        if (maxConsecutiveTimes <= 0) {
            super.finish()
        } else {
            AlertDialog.Builder(this)
                    .setView(finishDialogView)
                    .setTitle(getString(R.string.finish_app_title))
                    .setMessage(getString(R.string.finish_app_message) + maxConsecutiveTimes)
                    .setPositiveButton(getString(R.string.finish_app_positive)) { dialog, which ->
                        super.finish()
                    }
                    .setNegativeButton(getString(R.string.finish_app_negative)) { dialog, which ->
                        loadAd()
                        // Staying reloads the ad, so the next dialog gets a freshly inflated view
                        // instead of the one already placed in this dialog.
                        dialog?.dismiss()
                    }
                    .setOnCancelListener { dialog ->
                        loadAd()
                        dialog?.dismiss()
                    }
                    .show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            // Both form items open a page with ACTION_VIEW and show a toast when no app can handle
            // it.
            R.id.action_form_answer -> {
                try {
                    // URLの指定
                    val uri = Uri.parse("https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/viewform?usp=sf_link")
                    // インテント作成
                    val intent = Intent(Intent.ACTION_VIEW, uri)

                    // インテント起動
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException){
                        Toast.makeText(this, R.string.not_found_action_view_intent, Toast.LENGTH_LONG).show()
                }
                true
            }
            R.id.action_form_view -> {
                try {
                    // URLの指定
                    val uri = Uri.parse("https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/viewanalytics")
                    // インテント作成
                    val intent = Intent(Intent.ACTION_VIEW, uri)

                    // インテント起動
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException){
                    Toast.makeText(this, R.string.not_found_action_view_intent, Toast.LENGTH_LONG).show()
                }
                true
            }
            // Clears only the stored counts and their labels; the streak fields in memory stay as
            // they are.
            R.id.action_reset -> {
                val prefs: SharedPreferences =  PreferenceManager.getDefaultSharedPreferences(this)
                prefs.edit().putInt(PREFS_CORRECT_NUM, 0).apply()
                prefs.edit().putInt(PREFS_TOTAL_TRY, 0).apply()
                val scoreView = findViewById<TextView>(R.id.scoreView)
                val avrView = findViewById<TextView>(R.id.averageView)
                scoreView.text = getString(R.string.init_text_score)
                avrView.text = getString(R.string.init_text_average)

                true
            }
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))


                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Ignored while numbers are flashing. Delete removes the last character, minus is accepted
     * only on an empty display, and digits are refused after a lone "0", so leading zeros can't be
     * typed. Zero is also refused after a lone "-", so "-0" can't be typed.
     */
    fun inputBtnDigit(view: View) {

        if (!enableInput) return

        val mainDisplay = findViewById<TextView>(R.id.mainNumberDisplay)
        val btn = view as Button
        if (btn.text == getString(R.string.key_del)) {
            if (mainDisplay.text.length > 0) {
                mainDisplay.text = mainDisplay.text.subSequence(0, mainDisplay.text.length-1)
            }
        } else if (btn.text == getString(R.string.key_minus)) {
            if (mainDisplay.text.length == 0) mainDisplay.text = btn.text
        } else if (btn.text == getString(R.string.key_digit_0)) {
            if (mainDisplay.text.toString() != "0" && mainDisplay.text.toString() != "-") {
                mainDisplay.text = mainDisplay.text.toString() + btn.text
            }
        }
        else  {
            if (mainDisplay.text.toString() != "0") {
                mainDisplay.text = mainDisplay.text.toString() + btn.text
            }
        }
    }

    private lateinit var finishDialogView: View
    /**
     * The current run of correct answers, reset to 0 by any wrong or unreadable answer.
     */
    private var consecutiveTimes = 0
    private var maxConsecutiveTimes = 0
    /**
     * The sum of the current round's numbers, reset when Start is pressed.
     */
    private var total = 0
    private var enableInput = true
    /**
     * Millisecond defaults used until onResume reads the speed settings.
     */
    var repeatInterval = 500
    var repeatIntervalRetry = 500
    var calcCnt = 3
    var numOfDigits = 1
    private var optionMinus = false
    private var optionLess = false
}
