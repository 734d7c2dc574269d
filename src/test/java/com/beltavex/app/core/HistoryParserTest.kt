package com.beltavex.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HistoryParserTest {
    private fun page(cols: String = """"dv","d","st","so","un","nt","ni","lf","fd","sc","sv","q"""", day0: String = "0") = """{
        "cols":[$cols],"acols":["dv","d","p","fg","op","nt"],
        "devices":[{"id":"dev_1","name":"Pixel","client":"play"},{"id":"bad-id"}],
        "pk":["com.a.b","nope"],
        "days":[[$day0,19800,3600,null,40,null,0,5000,1,77,1,null],[1,19800,10,0,0,0,0,0,0,0,0,0],[0,19801,-5,0,0,0,0,0,0,0,0,0]],
        "apps":[[0,19800,0,1200,3,null],[0,19800,1,5,1,0]],"next":2}"""

    @Test fun columnarPage() {
        val p = HistoryParser.parse(page())!!
        assertEquals(listOf(RemoteDevice("dev_1", "Pixel", "play")), p.devices)
        // so and q null read 0; un/nt/lf/sc/sv keep null.
        assertEquals(listOf(RemoteDay("dev_1", 19800, 3600, 0, 40, null, 0, 5000, 1, 77, 1, 0)), p.days)
        assertEquals(listOf(RemoteDayApp("dev_1", 19800, "com.a.b", 1200, 3, 0)), p.apps)
        // Rows on the invalid device, with a negative cell or an invalid package are dropped.
        assertEquals(3, p.skipped)
        assertEquals(2, p.next)
        // A reordered header or an index outside the page rejects the page.
        assertNull(HistoryParser.parse(page(cols = """"d","dv","st","so","un","nt","ni","lf","fd","sc","sv","q"""")))
        assertNull(HistoryParser.parse(page(day0 = "2")))
    }
}
