package com.garritec.cue

import android.app.Activity
import com.garritec.Run
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun firstScreen() {
        val a: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Run.idle(500)
        val s = Run.screen(a)
        println(s); val sv = a.findViewById<android.view.View>(R.id.script)!!; println("isF=" + sv.isFocused + " root=" + (sv.rootView === a.window.decorView) + " decorFind=" + a.window.decorView.findFocus()); println("focus=" + a.currentFocus + " hasWF=" + a.hasWindowFocus() + " script focus=" + a.findViewById<android.view.View>(R.id.script)!!.hasFocus() + " touch=" + a.window.decorView.isInTouchMode)
        assertTrue(s, s.contains("프롬프터"))
    }
}
