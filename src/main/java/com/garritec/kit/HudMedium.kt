/*
 * Supplies the medium-weight sans-serif typeface when invoked.
 */
package com.garritec.kit

import android.graphics.Typeface

internal val HudMedium = { Typeface.create("sans-serif-medium", Typeface.NORMAL) }
