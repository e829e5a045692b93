package com.garritec.kit

import java.text.SimpleDateFormat
import java.util.Locale

/** 24-hour clock format. */
internal val HudClock = { SimpleDateFormat("HH:mm", Locale.KOREA) }
