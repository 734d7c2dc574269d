/*
 * Works on lists of half-open intervals: merge sorts them and fuses overlapping or touching ones
 * into a sorted disjoint list, which intersect, subtract and clip expect as input, and measure
 * sums their lengths.
 */
package com.beltavex.app.core

object Ivs {
    fun merge(list: List<Iv>): List<Iv> {
        // Empty or inverted intervals are dropped before sorting by start.
        val nonEmpty = list.filter { it.b > it.a }.sortedBy { it.a }
        val out = ArrayList<Iv>()
        for (iv in nonEmpty) {
            val last = out.lastOrNull()
            // Touching counts as overlap: [1,3) and [3,5) become [1,5); a contained interval
            // leaves last unchanged.
            if (last != null && iv.a <= last.b) {
                if (iv.b > last.b) out[out.size - 1] = Iv(last.a, iv.b)
            } else {
                out.add(iv)
            }
        }
        return out
    }

    // Pairwise overlap; each list must already be merged (sorted, disjoint).
    fun intersect(x: List<Iv>, y: List<Iv>): List<Iv> {
        val out = ArrayList<Iv>()
        var i = 0
        var j = 0
        while (i < x.size && j < y.size) {
            val lo = maxOf(x[i].a, y[j].a)
            val hi = minOf(x[i].b, y[j].b)
            if (hi > lo) out.add(Iv(lo, hi))
            // Advance whichever interval ends first, since it cannot overlap anything later in the
            // other list.
            if (x[i].b < y[j].b) i++ else j++
        }
        return out
    }

    // x minus y, elementwise; each list must already be merged.
    fun subtract(x: List<Iv>, y: List<Iv>): List<Iv> {
        val out = ArrayList<Iv>()
        for (iv in x) {
            // cur is where the uncovered part starts; [0,10) minus [2,4),[6,12) yields
            // [0,2),[4,6).
            var cur = iv.a
            for (j in y) {
                if (j.b <= cur) continue
                if (j.a >= iv.b) break
                if (j.a > cur) out.add(Iv(cur, j.a))
                cur = maxOf(cur, j.b)
                if (cur >= iv.b) break
            }
            if (cur < iv.b) out.add(Iv(cur, iv.b))
        }
        return out
    }

    // x clipped to [a, b); x must already be merged (disjoint survives elementwise clipping).
    fun clip(x: List<Iv>, a: Long, b: Long): List<Iv> {
        val out = ArrayList<Iv>()
        for (iv in x) {
            val cs = maxOf(iv.a, a)
            val ce = minOf(iv.b, b)
            if (ce > cs) out.add(Iv(cs, ce))
        }
        return out
    }

    fun measure(x: List<Iv>): Long = x.sumOf { it.b - it.a }
}
