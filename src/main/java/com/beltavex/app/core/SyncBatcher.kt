package com.beltavex.app.core

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.ZoneId
import java.util.zip.GZIPOutputStream

/**
 * Builds sync request bodies from the day-keyed rollups.
 *
 * Everything here is a pure function of its inputs: "today" is supplied by the caller,
 * and so are the config version, timezone, consent-scope choice, and the
 * acknowledged-tracked-apps set.
 *
 * The envelope is whitelisted field by field, values are clamped, apps outside the
 * chosen scope are folded into one aggregate row, rule blocks are filtered by scope,
 * and the package table is capped at [MAX_PK] per request.
 */
object SyncBatcher {

  const val CONSENT_VERSION = 1

  /** Hard caps on a request. */
  const val MAX_DAYS = 62
  const val MAX_PK = 400      // in a single request
  private const val MAX_RULE_KEYS = 50
  const val MAX_ACK_TRACKED = 300   // cap on acknowledged tracked packages
  private const val MAX_COUNT = 100_000
  private const val MAX_SECONDS = 129_600 // 36 h
  private const val MAX_UNLOCKS = 5_000
  const val MAX_APP_ROWS = 12

  /** Retention used when the caller gives none; older days are skipped, not uploaded. */
  const val DEFAULT_RETENTION_DAYS = 400
  /** Most batches in one plan. Batches are split by day count and by the number of
   * distinct package-table entries, since a single busy day can fill the table alone. */
  const val MAX_REQUESTS = 8

  /** Body size at which the caller should gzip (Content-Encoding: gzip). */
  const val GZIP_OVER = 1400
  const val ALL = "all"
  const val TRACKED = "tracked"
  const val TOTALS = "totals"
  val SCOPES = setOf(TRACKED, ALL, TOTALS)

  private const val Q_NOTIF_PARTIAL = 0x40
  private const val Q_NEVER_SENT = 0x30

  // ===== envelope ========================================================

  /** Anything that isn't a sane IANA zone id falls back to UTC. */
  private val TZ = Regex("^[A-Za-z0-9_+\\-/]{1,64}$")

  /** Dotted Java-style package name. */
  private val PACKAGE = Regex("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+$")
  /** Lowercase letters, digits, dot, underscore, hyphen; 1 to 40 characters. */
  private val RULE_KEY = Regex("^[a-z0-9_.-]{1,40}$")

  private const val HEX = "0123456789abcdef"

  // ===== helpers ===============================================
  fun isDirty(row: DayRow, today: Int): Boolean = row.complete && row.rev > row.syncedRev &&
    row.q and Q_NEVER_SENT == 0 && row.day < today

  /** Splits the dirty rows into upload batches; days older than the retention are skipped. */
  fun plan(
    rows: List<DayRow>,
    today: Int,
    todayUtc: Int,
    retentionDays: Int,
    scope: String,
    ackTracked: Set<String>,
  ): SyncPlan {
    // A zero or negative retention falls back to DEFAULT_RETENTION_DAYS.
    val retention = if (retentionDays > 0) retentionDays else DEFAULT_RETENTION_DAYS
    // The cutoff counts from the UTC day. With todayUtc 20000 and retention 400, day 19600 is
    // skipped and day 19601 is kept.
    val cutoff = todayUtc.toLong() - retention
    // distinctBy runs before the sort, so when a day appears twice, the earlier row in the input
    // wins.
    val eligible = rows
      .filter { isDirty(it, today) }
      .distinctBy { it.day }
      .sortedBy { it.day }
    val skipped = eligible.filterNot { it.day > cutoff }.map { it.day }
    val batches = ArrayList<List<DayRow>>(MAX_REQUESTS)
    var current = ArrayList<DayRow>(MAX_DAYS)
    var packages = HashSet<String>()
    for (row in eligible.filter { it.day > cutoff }) {
      val normalized = normalize(row)
      val selected = selection(normalized, scope, ackTracked).rows
      // Only packages not already in this batch's table count against MAX_PK.
      val added = selected.count { it.pkg !in packages }
      // A batch always takes at least one day before it can be closed, so every loop step makes
      // progress.
      if (current.isNotEmpty() &&
        (current.size >= MAX_DAYS || packages.size + added > MAX_PK)
      ) {
        batches += current
        // Once MAX_REQUESTS batches are full, the remaining days land in neither batches nor
        // skipped.
        if (batches.size >= MAX_REQUESTS) break
        current = ArrayList(MAX_DAYS)
        packages = HashSet()
      }
      // The raw row is stored; request() normalizes it again, so both paths must select rows the
      // same way.
      current += row
      packages.addAll(selected.map { it.pkg })
    }
    if (current.isNotEmpty() && batches.size < MAX_REQUESTS) batches += current
    return SyncPlan(skipped, batches)
  }

  /** One request body (up to MAX_DAYS days, MAX_PK package table) from a day group. */
  fun request(
    envelope: SyncEnvelope,
    days: List<DayRow>,
    ackTracked: Set<String>,
    ruleApps: Map<String, Collection<String>>,
  ): SyncRequest {
    require(days.isNotEmpty() && days.size <= MAX_DAYS) { "1-$MAX_DAYS days per request" }
    require(envelope.scope in SCOPES) { "unknown scope" }

    val normalized = days.map { selection(normalize(it), envelope.scope, ackTracked) }
    val pkIndex = LinkedHashMap<String, Int>() // first-seen order → stable indices
    // Each index is the package's first-seen position across all days, and rows refer to it by
    // that number.
    normalized.forEach { sel -> sel.rows.forEach { app -> pkIndex.getOrPut(app.pkg) { pkIndex.size } } }
    // plan() keeps batches under this cap; day groups built any other way can fail here.
    require(pkIndex.size <= MAX_PK) { "more than $MAX_PK packages" }

    val envJson = JsonOut().beginObject().field("v", 1)
      .field("tz", zoneOrUtc(envelope.tz))
      .field("cv", envelope.configVersion.coerceIn(0, 1_000_000_000))
      .field("av", envelope.appVersion.coerceIn(1, 1_000_000_000))
      .field("cs", envelope.consentVersion)
      .field("scope", envelope.scope)
    // With no rows, for example under the totals scope, the pk array is left out.
    if (pkIndex.isNotEmpty()) envJson.stringArray("pk", pkIndex.keys)
    envJson.name("days").beginArray()
    normalized.forEachIndexed { i, n ->
      envJson.beginObject()
      envJson.field("d", n.day.day)
      // The sent rev is never below 1.
      envJson.field("r", days[i].rev.coerceAtLeast(1))
      writeTotals(envJson, n.day)
      if (n.rows.isNotEmpty()) {
        envJson.name("a").beginArray()
        n.rows.forEach { app ->
          // Positional: package index, fg, opens, notifs.
          envJson.beginArray().value(pkIndex.getValue(app.pkg))
            .value(app.fg).value(app.opens).value(app.notifs).endArray()
        }
        envJson.endArray()
      }
      // This is present only when some apps were folded into the aggregate tail.
      n.other?.let { other ->
        envJson.name("o").beginArray().value(other[0]).value(other[1]).value(other[2]).endArray()
      }
      // Capped at the MAX_RULE_KEYS largest counts, with ties broken by key.
      writeRuleBlocks(envJson, chosenRuleBlocks(n.day, envelope.scope, ackTracked, ruleApps), true)
      envJson.endObject()
    }
    envJson.endArray().endObject()
    return SyncRequest(envJson.toJson(), days.map { it.day })
  }

  /** gzip a request body. */
  fun gzip(bytes: ByteArray): ByteArray {
    val out = ByteArrayOutputStream(bytes.size / 2 + 64)
    // use closes the gzip stream, which writes the trailer before the bytes are read.
    GZIPOutputStream(out).use { it.write(bytes) }
    return out.toByteArray()
  }

  /** [tz] if it is a zone id that `ZoneId.of()` accepts, else "UTC". */
  fun zoneOrUtc(tz: String?): String {
    // The regex is a cheap filter; ZoneId.of still decides, and any failure gives UTC.
    val candidate = tz?.takeIf { TZ.matches(it) } ?: return "UTC"
    return try {
      ZoneId.of(candidate)
      candidate
    } catch (_: Exception) {
      "UTC"
    }
  }

  // ===== day_hash ========================================
  fun canonicalDay(row: DayRow): String {
    val n = normalize(row)
    val j = JsonOut().beginObject()
    j.field("d", n.day)
    writeTotals(j, n)
    if (n.apps.isNotEmpty()) {
      j.name("apps").beginArray()
      // Apps are sorted by package so the hash does not depend on row order. All apps are included
      // whatever the scope.
      n.apps.sortedBy { it.pkg }.forEach { a ->
        j.beginArray().value(a.pkg).value(a.fg).value(a.opens).value(a.notifs).endArray()
      }
      j.endArray()
    }
    // Uncapped, unlike request bodies, so the hash covers every valid rule block.
    writeRuleBlocks(j, n.rb, cap = false) // sorted by key for determinism
    return j.endObject().toJson()
  }

  /** First 8 bytes of the SHA-256 of [canonicalDay], as lowercase hex. */
  fun syncHash(row: DayRow): String {
    val digest = MessageDigest.getInstance("SHA-256")
      .digest(canonicalDay(row).toByteArray(Charsets.UTF_8))
    val sb = StringBuilder(16)
    // 8 bytes give 16 hex characters; a byte 0xa3 becomes "a3".
    for (i in 0 until 8) {
      val b = digest[i].toInt() and 0xff
      sb.append(HEX[b shr 4]).append(HEX[b and 0xf])
    }
    return sb.toString()
  }

  // ===== consent =====================================================

  /** Tracked apps first, then suggestions; untouched tracked boxes start ticked. */
  fun consentChoices(
    trackedList: List<String>,
    suggestions: List<String>,
    ticked: Set<String>?,
  ): ConsentChoices {
    val boxes = ArrayList<ConsentBox>()
    val seen = HashSet<String>()
    for (pkg in trackedList) {
      // When ticked is null, tracked apps default to ticked. A package in both lists keeps its
      // tracked box.
      if (isPackage(pkg) && seen.add(pkg)) boxes += ConsentBox(pkg, ticked?.contains(pkg) ?: true, false)
    }
    for (pkg in suggestions) {
      if (isPackage(pkg) && seen.add(pkg)) boxes += ConsentBox(pkg, ticked?.contains(pkg) ?: false, true)
    }
    val chosen = LinkedHashSet<String>()
    for (box in boxes) {
      // The cap is applied in box order, so tracked apps fill it before suggestions.
      if (box.ticked && chosen.size < MAX_ACK_TRACKED) chosen += box.pkg
    }
    return ConsentChoices(boxes, chosen)
  }

  fun consentOnBody(scope: String, ackTracked: Collection<String>): String {
    require(scope in SCOPES) { "unknown scope" }
    val list = if (scope != TRACKED) {
      emptyList()
    } else {
      // Deduplicated and sorted so the same set always gives the same body.
      ackTracked.filter { isPackage(it) }.distinct().sorted().take(MAX_ACK_TRACKED)
    }
    return JsonOut().beginObject().field("sync", true).field("version", CONSENT_VERSION).field("scope", scope)
      .stringArray("ackTracked", list).endObject().toJson()
  }

  fun consentOffBody(deleteSynced: Boolean): String =
    JsonOut().beginObject().field("sync", false).field("deleteSynced", deleteSynced).endObject().toJson()

  // ===== internals =====================================================

  /** A day after clamping: the fields as they are sent. */
  private class NDay(
    val day: Int,
    val st: Int,
    val sn: Int?,
    val so: Int,
    val un: Int?,
    val fu: Int?,
    val ni: Int,
    val lf: Int?,
    val fo: Int,
    val fd: Int,
    val bk: Int?,
    val nt: Int?,
    val bl: Int,
    val pa: Int,
    val pl: Int,
    val lh: Int,
    val sz: Int,
    val sc: Int?,
    val sv: Int?,
    val q: Int,
    val apps: List<NApp>,
    val rb: List<Pair<String, Int>>,
    // Every package name in the day's raw app rows.
    val used: Set<String>,
  )

  private class NApp(val pkg: String, val fg: Int, val opens: Int, val notifs: Int)

  /** What actually goes out for one day/request: the top-N rows + the aggregated tail. */
  private class Selection(val day: NDay, val rows: List<NApp>, val other: IntArray?)

  private fun clamp(v: Int, max: Int): Int = v.coerceIn(0, max)

  /** Validate + clamp one day. */
  private fun normalize(row: DayRow): NDay {
    val st = clamp(row.screenS, MAX_SECONDS)
    val q = row.q and 0x7F // keep the low seven flag bits
    // When the partial-notification flag is set, the day total is null and per-app notifs are sent
    // as 0.
    val notifs = if (q and Q_NOTIF_PARTIAL != 0) null else row.notifs?.let { clamp(it, MAX_COUNT) }
    val pa = clamp(row.pauses, MAX_COUNT)
    val sv = row.scoreV?.takeIf { it in 1..1000 }
    val sc = if (sv != null) row.score?.coerceIn(0, 100) else null // score only with a valid version
    // Per-app foreground time never exceeds the day's screen time.
    val apps = row.apps
      .filter { isPackage(it.pkg) }
      .groupBy { it.pkg }
      .map { (pkg, rows) ->
        val fg = rows.sumOf { maxOf(it.fgS, 0).toLong() }.coerceAtMost(st.toLong()).toInt()
        NApp(
          pkg,
          fg,
          rows.sumOf { maxOf(it.opens, 0).toLong() }.coerceAtMost(MAX_COUNT.toLong()).toInt(),
          if (notifs == null) 0 else rows.sumOf { maxOf(it.notifs, 0).toLong() }
            .coerceAtMost(MAX_COUNT.toLong()).toInt(),
        )
      }
    val rb = row.ruleBlocks.entries
      .filter { RULE_KEY.matches(it.key) && it.value > 0 }
      .map { it.key to clamp(it.value, MAX_COUNT) }
    return NDay(
      day = row.day,
      st = st,
      sn = row.screenOnS?.let { clamp(it, MAX_SECONDS) },
      so = clamp(row.socialS, st),
      un = row.unlocks?.let { clamp(it, MAX_UNLOCKS) },
      // minute of the day, 0..1439
      fu = row.firstMin?.takeIf { it in 0..1439 },
      ni = clamp(row.nightS, MAX_SECONDS),
      lf = row.longestFreeS?.let { clamp(it, MAX_SECONDS) },
      fo = clamp(row.focusS, MAX_SECONDS),
      fd = clamp(row.focusDone, MAX_COUNT),
      bk = row.bedtimeKept?.takeIf { it == 0 || it == 1 },
      nt = notifs,
      bl = clamp(row.blocks, MAX_COUNT),
      pa = pa,
      pl = clamp(row.pauseLeft, pa),
      lh = clamp(row.limitHits, MAX_COUNT),
      sz = clamp(row.snoozes, MAX_COUNT),
      sc = sc,
      sv = if (sc != null) sv else null,
      q = q,
      apps = apps,
      rb = rb,
      used = row.apps.map { it.pkg }.toSet(),
    )
  }

  private fun selection(day: NDay, scope: String, ackTracked: Set<String>): Selection {
    // The totals scope sends no app rows and no aggregate.
    if (scope == TOTALS) return Selection(day, emptyList(), null)
    // Ties on fg are broken by package name, so the same apps always win the MAX_APP_ROWS slots.
    val ranked = day.apps.sortedWith(compareByDescending<NApp> { it.fg }.thenBy { it.pkg })
    val selected = ArrayList<NApp>()
    val rest = ArrayList<NApp>()
    for (app in ranked) {
      // Ineligible apps go to the tail even when slots remain.
      val eligible = scope == ALL || app.pkg in ackTracked
      if (eligible && selected.size < MAX_APP_ROWS) selected += app else rest += app
    }
    if (rest.isEmpty()) return Selection(day, selected, null)
    val other = LongArray(3)
    for (app in rest) {
      other[0] += app.fg.toLong()
      other[1] += app.opens.toLong()
      other[2] += app.notifs.toLong()
    }
    return Selection(
      day,
      selected,
      intArrayOf(
        other[0].coerceAtMost(day.st.toLong()).toInt(),
        other[1].coerceAtMost(MAX_COUNT.toLong()).toInt(),
        other[2].coerceAtMost(MAX_COUNT.toLong()).toInt(),
      ),
    )
  }

  private fun writeTotals(out: JsonOut, n: NDay) {
    out.field("st", n.st)
    out.fieldIfNotNull("sn", n.sn)
    out.fieldIfNonZero("so", n.so)
    out.fieldIfNotNull("un", n.un)
    out.fieldIfNotNull("fu", n.fu)
    out.fieldIfNonZero("ni", n.ni)
    out.fieldIfNotNull("lf", n.lf)
    out.fieldIfNonZero("fo", n.fo)
    out.fieldIfNonZero("fd", n.fd)
    out.fieldIfNotNull("bk", n.bk)
    out.fieldIfNotNull("nt", n.nt)
    out.fieldIfNonZero("bl", n.bl)
    out.fieldIfNonZero("pa", n.pa)
    out.fieldIfNonZero("pl", n.pl)
    out.fieldIfNonZero("lh", n.lh)
    out.fieldIfNonZero("sz", n.sz)
    // score: emit only when both parts exist.
    if (n.sc != null && n.sv != null) {
      out.field("sc", n.sc)
      out.field("sv", n.sv)
    }
    out.fieldIfNonZero("q", n.q)
  }

  private fun chosenRuleBlocks(
    n: NDay,
    scope: String,
    ackTracked: Set<String>,
    ruleApps: Map<String, Collection<String>>,
  ): List<Pair<String, Int>> = when (scope) {
    ALL -> n.rb
    TRACKED -> n.rb.filter { (key, _) ->
      val pkgs = ruleApps[key].orEmpty()
      val used = pkgs.filter { it in n.used }
      // A key is kept only if it has an app that was used that day and every used app in it is
      // acknowledged.
      used.isNotEmpty() && used.all { it in ackTracked }
    }
    else -> emptyList()
  }

  private fun writeRuleBlocks(out: JsonOut, blocks: List<Pair<String, Int>>, cap: Boolean) {
    val chosen = if (cap) {
      blocks.sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
        .take(MAX_RULE_KEYS)
    } else blocks
    if (chosen.isEmpty()) return
    out.name("rb").beginObject()
    // Output is always ordered by key, whether or not the list was capped.
    for ((key, v) in chosen.sortedBy { it.first }) out.field(key, v)
    out.endObject()
  }

  /**
   * Names longer than 150 characters are rejected before the regex runs.
   */
  private fun isPackage(s: String): Boolean = s.length <= 150 && PACKAGE.matches(s)

}
