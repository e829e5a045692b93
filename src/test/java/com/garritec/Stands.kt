package com.garritec

import org.robolectric.Robolectric
import stubs.AskConf
import stubs.ModelServer
import stubs.PhoneDoor
import stubs.SpotDoor

/** Starts the stand-ins of the hosts the kit talks to (see stubs/). */
object Stands {
    fun start(conf: Boolean = true) {
        ModelServer.start()
        Robolectric.setupContentProvider(PhoneDoor::class.java, "com.garritec.hud.phone")
        Robolectric.setupContentProvider(SpotDoor::class.java, "com.garritec.hud.spot")
        if (conf) Robolectric.setupContentProvider(AskConf::class.java, "com.garritec.ask.conf")
    }
}
