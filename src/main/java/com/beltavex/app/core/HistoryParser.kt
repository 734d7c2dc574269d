package com.beltavex.app.core

object HistoryParser {
    // Length caps and shapes for names, package names and device ids; anything else is
    // treated as an unusable value.
    private const val MAX_TEXT = 100
    private val PACKAGE = Regex("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+$")
    private val DEVICE_ID = Regex("^[A-Za-z0-9_]{1,64}$")

    // Exact column orders the response must name; any mismatch drops the page.
    val COLS = listOf("dv", "d", "st", "so", "un", "nt", "ni", "lf", "fd", "sc", "sv", "q")
    val ACOLS = listOf("dv", "d", "p", "fg", "op", "nt")

    private fun count(row: ApiArr, i: Int): Int? = row.int(i)
    private fun strings(arr: ApiArr?): List<String>? {
        if (arr == null) return null
        val out = ArrayList<String>(arr.size)
        for (i in 0 until arr.size) {
            // A single non-string element voids the whole list, so a malformed header can never
            // match.
            out += arr.str(i) ?: return null
        }
        return out
    }

    /** Decode one body, or null when the page must be treated as unusable. */
    fun parse(body: String): HistoryPage? {
        val root = ApiJson.parse(body) ?: return null
        // Header checks come first, so a renamed, reordered or extra column rejects the page
        // before any row is read.
        if (strings(root.arr("cols")) != COLS) return null
        if (strings(root.arr("acols")) != ACOLS) return null

        val devicesRaw = root.arr("devices") ?: return null
        // A device without a valid id stays as a null slot so the other indices keep their
        // meaning; rows that point at it are counted as skipped.
        val devices = ArrayList<RemoteDevice?>(devicesRaw.size)
        for (i in 0 until devicesRaw.size) {
            val o = devicesRaw.obj(i)
            val id = o?.str("id")?.takeIf { DEVICE_ID.matches(it) }
            devices.add(
                if (o != null && id != null) {
                    val name = o.str("name")?.take(MAX_TEXT) ?: ""
                    RemoteDevice(id, name, o.str("client")?.take(MAX_TEXT) ?: "")
                } else {
                    null
                },
            )
        }
        val pkgsRaw = root.arr("pk") ?: return null
        val packages = ArrayList<String?>(pkgsRaw.size)
        for (i in 0 until pkgsRaw.size) {
            val p = pkgsRaw.str(i)
            // Bad package names become null slots, as devices do, so app rows keep their indices.
            // The length cap here is 150 characters.
            packages.add(if (p == null || p.length > MAX_TEXT + 50 || !p.matches(PACKAGE)) null else p)
        }

        var skipped = 0
        val daysArr = root.arr("days") ?: return null
        val days = ArrayList<RemoteDay>(daysArr.size)
        for (i in 0 until daysArr.size) {
            // Shape errors and out-of-range indices reject the whole page. Only bad cell values
            // drop a single row.
            val row = daysArr.arr(i) ?: return null
            if (row.size != COLS.size) return null
            val dv = row.int(0) ?: return null
            if (dv !in devices.indices) return null // index outside this same parse: corrupt, not omissible
            val device = devices[dv]
            val d = row.int(1)?.takeIf { it >= 0 }
            val st = count(row, 2)
            // Any other illegal cell (negative or unreadable) drops just this row and keeps the
            // rest of the page; a null cell is kept as null where the day allows it, else as 0.
            if (device != null && d != null && st != null && st >= 0) {
                val vals = IntArray(COLS.size)
                val nulls = BooleanArray(COLS.size)
                var bad = false
                // Columns 3 to 11 are read here. Nulls in 4, 5, 7, 9 and 10 stay null, while nulls
                // in 3, 6, 8 and 11 read as the 0 the array starts with.
                for (c in 3 until COLS.size) {
                    if (row.isNull(c)) {
                        nulls[c] = true
                    } else {
                        val n = count(row, c)
                        if (n != null && n >= 0) vals[c] = n else bad = true
                    }
                }
                if (!bad) {
                    days.add(
                        RemoteDay(
                            device.id,
                            d,
                            st,
                            vals[3],
                            if (nulls[4]) null else vals[4],
                            if (nulls[5]) null else vals[5],
                            vals[6],
                            if (nulls[7]) null else vals[7],
                            vals[8],
                            if (nulls[9]) null else vals[9],
                            if (nulls[10]) null else vals[10],
                            vals[11],
                        ),
                    )
                    // Bypasses the skipped count below, which every other path through this row
                    // reaches.
                    continue
                }
            }
            skipped++
        }

        val appsArr = root.arr("apps") ?: return null
        val apps = ArrayList<RemoteDayApp>(appsArr.size)
        for (i in 0 until appsArr.size) {
            val row = appsArr.arr(i) ?: return null
            if (row.size != ACOLS.size) return null
            val dv = row.int(0) ?: return null
            if (dv !in devices.indices) return null
            val p = row.int(2) ?: return null
            // As with devices, the index must fall inside this page's own package list.
            if (p !in packages.indices) return null
            val device = devices[dv]
            val pkg = packages[p]
            val d = row.int(1)?.takeIf { it >= 0 }
            val fg = count(row, 3)
            val op = count(row, 4)
            // A null nt cell counts as 0.
            val nt = if (row.isNull(5)) 0 else count(row, 5)
            if (device != null && pkg != null && d != null && fg != null && op != null && nt != null &&
                fg >= 0 && op >= 0 && nt >= 0
            ) {
                apps.add(RemoteDayApp(device.id, d, pkg, fg, op, nt))
            } else {
                // A malformed row is dropped and counted rather than sinking the whole page.
                skipped++
            }
        }

        // Zero or negative means there is no further page.
        val next = root.int("next")?.takeIf { it > 0 }
        // Null slots are dropped only after every row has resolved its index. The returned list no
        // longer lines up with those indices, so rows carry the device id.
        return HistoryPage(devices.filterNotNull(), days, apps, next, skipped)
    }
}
