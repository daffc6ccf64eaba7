package com.bratalix.android.mentalcalculation

import com.google.firebase.analytics.FirebaseAnalytics

const val LAST_MARK_NUMBER = 0

const val PREFS_TOTAL_TRY = "total_try"

const val PREFS_CORRECT_NUM = "correct_num"

const val tag = "test"

/**
 * Reading this before it is assigned throws; only this file can assign it.
 */
private lateinit var firebaseAnalytics: FirebaseAnalytics
