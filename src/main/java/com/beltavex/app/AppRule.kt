package com.beltavex.app

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

import kotlin.collections.ArrayDeque

private const val MAX_NODES = 600

/**
 * Per-app detection: package names plus view ids, tab labels and id hints that
 * identify the shorts / reels screen in each app's layout.
 */
data class AppRule(
    val key: String,
    val title: String,
    val subtitle: String,
    val packages: List<String>,
    val viewIds: List<String> = emptyList(),
    val tabLabels: List<String> = emptyList(),
    /** Substrings whose presence in a view id means "this VIEW is fullscreen
     *  shorts". Only visible views at least 60% as tall as the window count. */
    val fullScreenIdHints: List<String> = emptyList(),
    /** When true, the rule matches as soon as it is checked, without scanning
     *  the view hierarchy. */
    val blockWholeApp: Boolean = false
) {
    /** Whether the rule matches this window: always for a whole-app rule, else a visible [viewIds]
     *  node, a selected [tabLabels] tab, or a tall [fullScreenIdHints] view. */
    fun matches(root: AccessibilityNodeInfo): Boolean {
        if (blockWholeApp) return true
        val pkg = root.packageName?.toString() ?: return false
        for (part in viewIds) {
            // Entries already containing ":id/" are used as given. Bare names get the root's
            // package, so "reel" becomes "<pkg>:id/reel".
            val full = if (part.contains(":id/")) part else "$pkg:id/$part"
            val hits = root.findAccessibilityNodeInfosByViewId(full)
            for (h in hits) {
                if (!h.isVisibleToUser) continue
                return true
            }
        }
        // Tab-detection: only counts when the tab is currently selected. We match
        // on contentDescription / text starting with the label AND parent or self
        // is selected.
        for (label in tabLabels) {
            if (isSelectedTab(root, label)) return true
        }
        // Fullscreen-view fallback: only used when viewIds and tabLabels both miss.
        // Walk the tree once, looking for a visible node whose id contains any
        // [fullScreenIdHints] and which covers most of the window's height.
        if (fullScreenIdHints.isNotEmpty() && hasFullScreenView(root)) return true
        return false
    }

    private fun hasFullScreenView(root: AccessibilityNodeInfo): Boolean {
        val rootBounds = Rect().also { root.getBoundsInScreen(it) }
        // For a window 2400 px tall, a hinted node must be at least 1440 px tall.
        val thresholdH = rootBounds.height() * 0.6  // node must cover at least 60% of window height
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue.add(root)
        var count = 0
        val tmp = Rect()
        // Stops after 600 nodes so a very large hierarchy cannot stall each check. Nodes beyond
        // the cap are never examined.
        while (queue.isNotEmpty() && count < MAX_NODES) {
            val node = queue.removeFirst()
            count++
            val id = node.viewIdResourceName?.lowercase()
            if (id != null && fullScreenIdHints.any { id.contains(it) }) {
                if (node.isVisibleToUser) {
                    node.getBoundsInScreen(tmp)
                    if (tmp.height() >= thresholdH) return true
                }
            }
            for (i in 0 until node.childCount) {
                node.getChild(i)?.let { queue.add(it) }
            }
        }
        return false
    }

    private fun isSelectedTab(root: AccessibilityNodeInfo, label: String): Boolean {
        val matches = root.findAccessibilityNodeInfosByText(label)
        for (n in matches) {
            if (!n.isVisibleToUser) continue
            // contentDescription takes priority over text. Nodes with neither are skipped.
            val desc = (n.contentDescription ?: n.text)?.toString()?.trim() ?: continue
            if (!desc.startsWith(label, ignoreCase = true)) continue
            // We accept the match only if the tab itself, or its parent (selection
            // state may live on a wrapping container), is marked selected.
            val selected = n.isSelected || n.parent?.isSelected == true
            if (!selected) continue
            // Rejects longer text that only begins with the label. With "Reels", the description
            // may be at most 25 characters.
            if (desc.length > label.length + 20) continue
            return true
        }
        return false
    }
}
