package com.garritec.kit

import android.graphics.Typeface

/** Bold sans-serif face. */
internal val HudBold = { Typeface.create("sans-serif", Typeface.BOLD) }
