/*
 * Checks how a remote rules document is parsed and then merged over the bundled defaults. doc
 * builds a valid document, and each test varies its head or its tracked-app adds; load merges it,
 * and bundled is the baseline for comparison. An accepted document replaces, removes or appends
 * rules and edits tracked apps and social sites. A rejected or unreadable one must leave
 * everything at bundled values with version 0.
 */
package com.beltavex.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigTest {
    /**
     * extraAdd is spliced after the single tracked add, so it must begin with a comma. The default
     * document holds 8 items: two rules, one disabled rule, two tracked-app edits, two social-site
     * edits and one tunable.
     */
    private fun doc(head: String = "\"schema\":1,\"version\":7", extraAdd: String = "") = """{$head,
        "rules":[{"key":"youtube","title":"YT","packages":["com.google.android.youtube"],"defaultOn":false},
                 {"key":"newrule","title":"New","packages":["com.example.feed"],"viewIds":["feed_view"]}],
        "disabledRules":["facebook"],
        "trackedApps":{"add":["com.example.feed"$extraAdd],"remove":["com.tumblr"]},
        "socialSites":{"add":["example.social"],"remove":["fb.com"]},
        "tunables":{"openGapS":120}}"""
    private fun load(text: String) = ConfigMerge.load(text, 5, true, { false }, emptySet())
    private val bundled = ConfigMerge.bundled()

    @Test fun remoteAddsAndRemovesOverBundled() {
        // This bundled order is the baseline for the merged order below: youtube stays second,
        // facebook leaves and newrule goes last.
        assertEquals(listOf("instagram", "youtube", "facebook", "snapchat", "tiktok", "dating"), bundled.rules.map { it.key })
        assertEquals(BundledConfig.trackedApps.keys, bundled.trackedApps)
        val m = load(doc())
        // Replaced in place, disabled removed, new appended.
        assertEquals(listOf("instagram", "youtube", "snapchat", "tiktok", "dating", "newrule"), m.rules.map { it.key })
        // Index 1 is still youtube, so the remote title replaced the bundled one without moving
        // the rule.
        assertEquals("YT", m.rules[1].title)
        assertEquals(listOf("feed_view"), m.rules.last().viewIds)
        // A bundled key keeps its own defaultOn; an unknown key starts off.
        assertEquals(mapOf("youtube" to false, "newrule" to false, "instagram" to true),
            m.defaults.filterKeys { it in setOf("youtube", "newrule", "instagram") })
        // The tracked set is the bundled keys minus the remote remove, plus the remote add.
        assertEquals(BundledConfig.trackedApps.keys - "com.tumblr" + "com.example.feed", m.trackedApps)
        assertEquals("example.social", m.socialSites["example.social"])
        assertFalse("fb.com" in m.socialSites)
        assertEquals(7, m.version); assertEquals(120, m.openGapS); assertTrue(m.tester)
    }

    @Test fun rejectedRemoteLeavesBundled() {
        assertEquals(ConfigReject.SCHEMA, ConfigParser.parse(doc("\"schema\":2,\"version\":7"), 5).reject)
        assertEquals(ConfigReject.MIN_APP, ConfigParser.parse(doc("\"schema\":1,\"version\":7,\"minApp\":6"), 5).reject)
        assertTrue(ConfigParser.parse(doc("\"schema\":1,\"version\":7,\"minApp\":5"), 5).accepted)
        // A version of 0 is refused, and 0 is also the version a merge reports when it falls back
        // to bundled.
        assertEquals(ConfigReject.VERSION, ConfigParser.parse(doc("\"schema\":1,\"version\":0"), 5).reject)
        for (bad in listOf(doc("\"schema\":2,\"version\":7"), doc("\"schema\":1,\"version\":7,\"minApp\":6"), "{not json")) {
            val m = load(bad)
            assertEquals(bundled.rules, m.rules)
            assertEquals(bundled.trackedApps, m.trackedApps)
            // 60 is the openGapS left when the remote tunables are not applied, against 120 from
            // an accepted document.
            assertEquals(0, m.version); assertEquals(60, m.openGapS); assertFalse(m.tester)
        }
    }

    @Test fun badItemsDropOrRejectAtTenPercent() {
        // 8 items; a deny-listed add makes 1 bad of 9, over 10%: the whole file goes.
        val p = ConfigParser.parse(doc(extraAdd = ",\"com.android.settings\""), 5)
        assertEquals(ConfigReject.TOO_MANY_BAD, p.reject); assertEquals(9, p.items); assertEquals(1, p.badItems)
        // One more good item: 1 of 10 is kept, the bad entry dropped.
        val ok = ConfigParser.parse(doc(extraAdd = ",\"com.android.settings\",\"com.example.two\""), 5)
        assertEquals(listOf("com.example.feed", "com.example.two"), ok.config!!.trackedAdd)
        // The error names the dropped entry by path and index: index 1 of trackedApps.add is the
        // deny-listed package.
        assertEquals(listOf("trackedApps.add[1]"), ok.errors)
        // Never-pause apps leave rules and tracking: 1 package + 1 emptied rule + 1 tracked app.
        val np = ConfigMerge.bundled(setOf("com.instagram.android"))
        assertFalse("instagram" in np.rules.map { it.key })
        assertFalse("com.instagram.android" in np.trackedApps)
        assertEquals(3, np.dropped)
    }
}
