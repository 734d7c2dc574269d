/*
 * Stand-in for the device's accessibility framework: on a phone, findAccessibilityNodeInfosByViewId
 * and ByText ask the window's app over a live connection. Under Robolectric this shadow answers both
 * by walking the node and its children (ids exactly, text or description containing the text,
 * ignoring case). Tests and runs turn it on with @Config(shadows = [ShadowNodeQueries::class]).
 */
package com.beltavex.app.stubs

import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAccessibilityNodeInfo

@Implements(AccessibilityNodeInfo::class)
class ShadowNodeQueries : ShadowAccessibilityNodeInfo() {
    @RealObject private lateinit var real: AccessibilityNodeInfo

    @Implementation
    protected fun findAccessibilityNodeInfosByViewId(id: String): List<AccessibilityNodeInfo> =
        walk { it.viewIdResourceName == id }

    @Implementation
    protected fun findAccessibilityNodeInfosByText(text: String): List<AccessibilityNodeInfo> =
        walk { n -> listOf(n.text, n.contentDescription).any { it?.contains(text, ignoreCase = true) == true } }

    private fun walk(hit: (AccessibilityNodeInfo) -> Boolean): List<AccessibilityNodeInfo> {
        val out = ArrayList<AccessibilityNodeInfo>()
        val queue = ArrayDeque(listOf(real))
        while (queue.isNotEmpty()) {
            val n = queue.removeFirst()
            if (hit(n)) out.add(n)
            for (i in 0 until n.childCount) n.getChild(i)?.let(queue::add)
        }
        return out
    }
}
