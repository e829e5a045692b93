/*
 * Tests the plain geometry and timing helpers: location fixes and which one to trust, distances
 * and routes, head pose from gravity and rotation, nod and flick detection, and sun and moon
 * positions. It also covers the screen projection of sky directions and spot selection with dwell
 * and glance timers. None of these needs Android, so this is a plain JUnit class. Expected values
 * are hand-checked numbers with tolerances. The stateful detectors are driven with synthetic time
 * series.
 */
package com.garritec.kit

import com.garritec.kit.Fix.From
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

class GeoTest {

    /**
     * All fixes share longitude 127, so only latitude, accuracy, age and source differ.
     */
    private fun fix(lat: Double, acc: Double, ms: Long, from: From) = Fix(Geo.At(lat, 127.0), acc, ms, from)

    @Test fun fixesReadWritePickAndSay() {
        // The text form is latitude, longitude, accuracy and time, separated by single spaces.
        val f = Fix.read("37.500000 127.000000 12 1000", From.PHONE)!!
        assertEquals(f, Fix.read(f.write(), From.PHONE))
        // Rejected inputs: null, empty, three fields, 0 0, latitude 91, longitude 181, a
        // non-number and a doubled space.
        for (bad in listOf(null, "", "1 2 3", "0 0 5 1", "91 0 5 1", "1 181 5 1", "a 2 3 4", "1  2 3 4")) assertNull(bad, Fix.read(bad, From.PHONE))
        val now = 100_000L
        val phone = fix(1.0, 30.0, now - 5_000, From.PHONE); val glasses = fix(2.0, 8.0, now - 10_000, From.GLASSES)
        val saved = fix(3.0, 1.0, now, From.SAVED)
        // At now, the 10-second-old glasses fix at ±8 m wins over the 30 m phone fix and over the
        // saved fix, which is not fresh.
        assertEquals(glasses, Fix.pick(listOf(phone, glasses, saved), now))
        // Fifty seconds later, the phone fix, 55 s old, is chosen over the glasses fix, 60 s old.
        assertEquals(phone, Fix.pick(listOf(phone, glasses, saved), now + 50_000))
        // A saved fix is still picked when it is the only one.
        assertEquals(saved, Fix.pick(listOf(saved), now))
        assertNull(Fix.pick(emptyList(), now))
        assertFalse(saved.fresh(now)); assertTrue(phone.fresh(now))
        assertEquals("안경 ±8m", glasses.say(now)); assertEquals("휴대폰 45초 전", phone.say(now + 40_000))
        // Ages under 120 s are whole seconds rounded down, so 119.999 s reads 119; from 120 s they
        // read in minutes.
        assertEquals("휴대폰 119초 전", phone.say(now - 5_000 + 119_999)); assertEquals("휴대폰 2분 전", phone.say(now - 5_000 + 120_000))
        assertEquals("박아 둔 자리", saved.say(now + 999_999))
    }

    @Test fun geoDistancesBearingsAndLines() {
        val o = Geo.At(0.0, 0.0)
        // One degree of latitude at the equator is about 111195 m.
        assertEquals(111_195.08, Geo.meters(o, Geo.At(1.0, 0.0)), 0.1)
        assertEquals(90.0, Geo.bearing(o, Geo.At(0.0, 1.0)), 1e-9)
        // delta is the signed shortest turn from the first heading to the second, crossing 0° when
        // that is shorter.
        assertEquals(20.0, Geo.delta(350.0, 10.0), 1e-9); assertEquals(-20.0, Geo.delta(10.0, 350.0), 1e-9)
        assertEquals(330.0, Geo.norm(-30.0), 1e-9); assertTrue(Geo.near(355.0, 5.0, 10.0))
        assertEquals("북동", Geo.compass(44.0)); assertEquals("북", Geo.compass(350.0))
        // Distance wording: 7 reads "5 m", 123 "120 m", 1234 "1.2 km", 12345 "12 km", and a
        // negative distance "0 m".
        assertEquals(listOf("5 m", "120 m", "1.2 km", "12 km", "0 m"), listOf(7.0, 123.0, 1234.0, 12_345.0, -1.0).map { Geo.say(it) })
        // The route is L-shaped: about 1113 m east, then the same distance north.
        val line = listOf(o, Geo.At(0.0, 0.01), Geo.At(0.01, 0.01))
        val leg = Geo.meters(o, Geo.At(0.0, 0.01))
        assertEquals(2 * leg, Geo.length(line), 0.5)
        // Walking exactly one leg lands on the corner.
        assertEquals(0.01, Geo.pointAt(line, leg)!!.lon, 1e-9)
        // Distances past the end clamp to the last point; an empty route gives null.
        assertEquals(line.last(), Geo.pointAt(line, 1e9)); assertNull(Geo.pointAt(emptyList(), 1.0))
        // Heading follows the leg under the distance: east on the first leg, north at 1500 m.
        assertEquals(90.0, Geo.heading(line, 0.0)!!, 0.01); assertEquals(0.0, Geo.heading(line, 1500.0)!!, 0.01)
        val s = Geo.snap(Geo.At(0.001, 0.005), line)
        // A point 0.001° north of the first leg's midpoint snaps to leg 0, halfway along and 111.2
        // m off the route.
        assertEquals(0, s.leg); assertEquals(leg / 2, s.along, 1.0); assertEquals(111.2, s.off, 0.5)
        assertEquals(s.off, Geo.offLine(Geo.At(0.001, 0.005), line), 1e-6)
        // An empty route reports Double.MAX_VALUE, so any real route compares nearer.
        assertEquals(Double.MAX_VALUE, Geo.offLine(o, emptyList()), 0.0)
    }

    @Test fun poseLearnsAxesAndReadsLooks() {
        // Gravity along +y with a second reading tipped toward −z yields orthonormal axes with a
        // unit b.
        val ax = Pose.learn(Pose.V(0.0, 9.8, 0.0), Pose.V(0.0, 5.0, -8.0))!!
        assertEquals(0.0, ax.r.dot(ax.u), 1e-9); assertEquals(0.0, ax.u.dot(ax.b), 1e-9); assertEquals(1.0, ax.b.len(), 1e-9)
        assertEquals(ax.write(), Pose.Axes.read(ax.write())!!.write())
        // A second reading too close to gravity, or a zero gravity vector, yields null.
        assertNull(Pose.learn(Pose.V(0.0, 9.8, 0.0), Pose.V(0.0, 9.0, 1.0)))
        assertNull(Pose.learn(Pose.V(0.0, 0.0, 0.0), Pose.V(0.0, 9.0, 1.0)))
        assertNull(Pose.Axes.read("1 2 3")); assertNull(Pose.Axes.read(null))
        // Gravity on +y reads as level; tipping it equally into +z gives pitch −45°, and into +x
        // gives roll −45°.
        val (pitch, roll) = Pose.tilt(Pose.V(0.0, 9.8, 0.0)); assertEquals(0.0, pitch, 1e-9); assertEquals(0.0, roll, 1e-9)
        assertEquals(-45.0, Pose.tilt(Pose.V(0.0, 1.0, 1.0)).first, 1e-9)
        assertEquals(-45.0, Pose.tilt(Pose.V(1.0, 1.0, 0.0)).second, 1e-9)
        val c = Math.cos(PI / 2).toFloat(); val s = Math.sin(PI / 2).toFloat()
        // A 90° rotation about z reads as yaw 270, and the identity matrix reads as pitch −90.
        assertEquals(270.0, Pose.look(floatArrayOf(c, -s, 0f, s, c, 0f, 0f, 0f, 1f)).yaw, 1e-4)
        assertEquals(-90.0, Pose.look(floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)).pitch, 1e-4)
        // A rate of 1 rad/s about the gravity direction becomes −57.2958°/s of yaw.
        assertEquals(-57.2958, Pose.turnRate(Pose.V(0.0, 0.0, 1.0), Pose.V(0.0, 0.0, 9.8)), 1e-3)
        // lift is the excess along gravity: 11 − 9.8 = 1.2.
        assertEquals(1.2, Pose.lift(Pose.V(0.0, 0.0, 11.0), Pose.V(0.0, 0.0, 9.8)), 1e-9)
    }

    @Test fun nodsShakesAndFlicks() {
        // A 400 ms sine sampled every 20 ms over 1.2 s gives three full cycles.
        fun wave(amp: Double, t: Long) = amp * sin(2 * PI * t / 400.0)
        val yes = Nod.Watch()
        // Pitch swinging ±10° reports YES exactly once.
        val got = (0L..1200L step 20).mapNotNull { yes.feed(it, 0.0, wave(10.0, it)) }
        assertEquals(listOf(Nod.Sign.YES), got)
        val no = Nod.Watch()
        // Yaw swinging ±15°, normalised into 0..360, reports NO exactly once.
        assertEquals(listOf(Nod.Sign.NO), (0L..1200L step 20).mapNotNull { no.feed(it, Geo.norm(wave(15.0, it)), 0.0) })
        val small = Nod.Watch()
        // A ±2° swing is too small to count.
        assertTrue((0L..1200L step 20).mapNotNull { small.feed(it, 0.0, wave(2.0, it)) }.isEmpty())
        val both = Nod.Watch()
        // Pitch and yaw swinging together report nothing.
        assertTrue((0L..1200L step 20).mapNotNull { both.feed(it, Geo.norm(wave(15.0, it)), wave(12.0, it)) }.isEmpty())
        val f = Nod.Flick()
        // The first sample only sets the baseline.
        assertNull(f.feed(0, 0.0, 0.0))
        // A 12° pitch rise within 50 ms reads as UP; holding there fires nothing more.
        assertEquals(Nod.Way.UP, f.feed(50, 0.0, 12.0))
        assertNull(f.feed(100, 0.0, 12.0))
        assertNull(f.feed(900, 0.0, 12.0))
        // A yaw jump to 340°, 20° to the left, reads as LEFT.
        assertEquals(Nod.Way.LEFT, f.feed(950, 340.0, 12.0))
    }

    @Test fun skyPlacesSunMoonAndDays() {
        assertEquals(0.0, Sky.days(946_728_000_000L), 1e-9)
        // Declination peaks near the June solstice and is near zero at the March equinox.
        assertEquals(23.44, Sky.sun(Sky.days(1_718_916_660_000L)).dec, 0.05)   // 2024-06-20 20:51 UT
        assertEquals(0.0, Sky.sun(Sky.days(1_710_903_960_000L)).dec, 0.05)     // 2024-03-20 03:06 UT
        assertEquals("보름달", Sky.moonName(Sky.days(1_706_205_240_000L)))     // 2024-01-25 17:54 UT
        assertEquals("그믐·삭", Sky.moonName(Sky.days(1_704_974_220_000L)))    // 2024-01-11 11:57 UT
        val midnight = 1_718_895_600_000L                                      // 2024-06-21 00:00 KST
        // Seoul's sunrise and sunset on that day are expected near 05:11 and 19:57 local time,
        // within 4 minutes.
        val (rise, set) = Sky.riseSet(37.5665, 126.978, midnight)
        assertEquals((midnight + (5 * 60 + 11) * 60_000L).toDouble(), rise!!.toDouble(), 4 * 60_000.0)
        assertEquals((midnight + (19 * 60 + 57) * 60_000L).toDouble(), set!!.toDouble(), 4 * 60_000.0)
        val (noon, alt) = Sky.noon(37.5665, 126.978, midnight)
        assertEquals(75.87, alt, 0.2)
        // The sun reaches azimuth 180 within 3 minutes of the computed noon.
        assertEquals(noon.toDouble(), Sky.sunAt(180.0, 37.5665, 126.978, midnight)!!.first.toDouble(), 3 * 60_000.0)
        // At latitude 89 in late June the sun neither rises nor sets, so both values are null.
        assertEquals(Pair(null, null), Sky.riseSet(89.0, 0.0, midnight))
        // Precessing (0, 0) over 36525 days gives an RA of 1.28125 and a declination of 0.5567.
        val p = Sky.precess(Sky.Eq(0.0, 0.0), 36525.0)
        assertEquals(1.28125, p.ra, 1e-6); assertEquals(0.5567, p.dec, 1e-4)
        // Venus stays within 48° of the sun.
        assertTrue(Sky.apart(Sky.planet(Sky.Planet.VENUS, 0.0), Sky.sun(0.0)) < 48.0)
        assertEquals(90.0, Sky.apart(Sky.Look(0.0, 0.0), Sky.Look(90.0, 0.0)), 1e-9)
    }

    @Test fun worldGuidesProjectsAndArcs() {
        // Guides read as a turn, then a tilt; the 1° elevation change is dropped, and within 2° on
        // both axes the target reads as reached.
        assertEquals("오른쪽 90° · 위로 10°", World.guide(World.Dir(0.0, 0.0), World.Dir(90.0, 10.0)))
        assertEquals("왼쪽 20°", World.guide(World.Dir(10.0, 0.0), World.Dir(350.0, 1.0)))
        assertEquals("거기입니다", World.guide(World.Dir(0.0, 0.0), World.Dir(2.0, 2.0)))
        // A 1000×800 view looking at azimuth 0, elevation 0 puts that direction at the centre,
        // (500, 400).
        val eye = World.Eye(0.0, 0.0, 0.0, 1000f, 800f)
        assertEquals(World.P(500f, 400f), eye.at(World.Dir(0.0, 0.0)))
        // A direction behind the viewer gives no point; up and to the right lands right of and
        // above centre, since screen y grows downward.
        assertNull(eye.at(World.Dir(180.0, 0.0)))
        assertTrue(eye.at(World.Dir(5.0, 5.0))!!.let { it.x > 500f && it.y < 400f })
        // edge is null for a direction on screen; a direction at 90° pins to the right edge minus
        // the 10 margin, at mid-height, pointing at angle 0.
        assertNull(eye.edge(World.Dir(1.0, 0.0), 10f))
        val e = eye.edge(World.Dir(90.0, 0.0), 10f)!!
        assertEquals(990f, e.x); assertEquals(400f, e.y); assertEquals(0f, e.angle, 1e-6f)
        assertEquals(10.0, eye.off(World.Dir(0.0, 10.0)), 1e-9)
        // A 90° arc in 30° steps has 4 points, counting both ends; a 1° arc has only its two ends.
        val arc = World.arc(World.Dir(0.0, 0.0), World.Dir(90.0, 0.0), 30.0)
        assertEquals(4, arc.size); assertEquals(30.0, arc[1].az, 1e-9); assertEquals(90.0, arc.last().az, 1e-9)
        assertEquals(2, World.arc(World.Dir(0.0, 0.0), World.Dir(1.0, 0.0)).size)
    }

    @Test fun spotsPickDwellAndGlance() {
        val a = Spots.One("a", 10.0, 0.0, "A"); val b = Spots.One("b", 14.0, 0.0, "B")
        // At 13°, b (1° away) beats a (3° away), unless a is held, in which case a stays chosen.
        assertEquals(b, Spots.pick(listOf(a, b), 13.0, 0.0)!!.one)
        assertEquals(a, Spots.pick(listOf(a, b), 13.0, 0.0, held = "a")!!.one)
        assertEquals(a, Spots.pick(listOf(a, b), 1.5, 0.0, held = "a")!!.one)
        // When no spot is near 100°, pick returns null.
        assertNull(Spots.pick(listOf(a, b), 100.0, 0.0))
        assertEquals(70.0, Spots.skew(Spots.One("x", 100.0, 0.0, ""), 30.0), 1e-9)
        assertEquals(100.0, Spots.room(30.0, 70.0), 1e-9)
        // put replaces the spot that has b's id and lists a first; drop removes a spot by id.
        assertEquals(listOf(a, b.copy(text = "B2")), Spots.put(listOf(b, a), b.copy(text = "B2")))
        assertEquals(listOf(b), Spots.drop(listOf(a, b), "a"))
        val d = Spots.Dwell()
        // Dwell fires once after 450 ms on the same id, not at 449, and changing the id resets it.
        assertEquals(listOf(null, null, "a", null), listOf(0L to "a", 449L to "a", 450L to "a", 500L to "b").map { d.feed(it.first, it.second) })
        val g = Spots.Glance()
        // A nod at first sight is ignored, and one at 500 ms selects a. Further YES nods at 600
        // and 1100 are ignored, a NO never selects, and a YES at 4500 selects again.
        assertNull(g.feed(0, "a", Nod.Sign.YES))
        assertEquals("a", g.feed(500, "a", Nod.Sign.YES))
        assertNull(g.feed(600, "a", Nod.Sign.YES)); assertNull(g.feed(1100, "a", Nod.Sign.YES))
        assertNull(g.feed(3500, "a", Nod.Sign.NO))
        assertNotNull(g.feed(4500, "a", Nod.Sign.YES))
        for (late in listOf(false, true)) {
            val h = Spots.Glance()
            // After looking at a for 500 ms and then away, a nod 300 ms later still selects a; one
            // 1500 ms later does not.
            for (t in 0L..500L step 50) h.feed(t, "a", null)
            assertNull(h.feed(600, null, null))
            assertEquals(if (late) null else "a", h.feed(if (late) 2100 else 900, null, Nod.Sign.YES))
        }
    }
}
