package com.brimelio.android.internal.errortracking

import android.content.Context
import android.content.SharedPreferences

/** The preferences in which the native crash reporting keeps its state, opt-out intervals among it. */
internal fun Context.nativeCrashPreferences(): SharedPreferences =
    getSharedPreferences("com.brimelio.android.native_crash", Context.MODE_PRIVATE)
