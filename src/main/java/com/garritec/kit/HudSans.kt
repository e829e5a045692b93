package com.garritec.kit

import android.graphics.Typeface

/** Regular sans-serif face for UI text. */
internal val HudSans = { Typeface.create("sans-serif", Typeface.NORMAL) }
