package com.beltavex.app.core

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Pure schedule math.
 *
 * A schedule is daysMask + startMin + endMin. When start == end it is "all
 * day".
 *
 *   startMin > endMin  overnight: runs from start one day to end next day
 *   startMin < endMin  same-day:  runs from start to end that day
 *   startMin == end    all day:   entire days selected by the mask
 */
object ScheduleMath {
  /**
   * Bits 0..6 all set: 127 = 1+2+4+8+16+32+64. WEEKDAYS 31 is bits 0..4, WEEKENDS 96 is bits 5 and
   * 6.
   */
  const val ALL_DAYS = 127
  const val WEEKDAYS = 31    // Mon-Fri
  const val WEEKENDS = 96    // Sat-Sun
  const val DEFAULT_NIGHT_START_MIN = 23 * 60       // 23:00
  const val DEFAULT_NIGHT_END_MIN = 6 * 60          // 06:00

  // Day names by weekday index; bits 0..6 of a mask = Mon..Sun.
  val dayNames = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

  fun overnight(startMin: Int, endMin: Int): Boolean = startMin > endMin

  /** The weekday (0=Mon..6=Sun) a date falls on. */
  fun weekdayOf(day: Long): Int = LocalDate.ofEpochDay(day).dayOfWeek.value - 1

  /** True if a schedule is on for [weekday] (0=Mon..6=Sun). */
  fun isOn(daysMask: Int, weekday: Int): Boolean = (daysMask and (1 shl weekday)) != 0

  /**
   * Minutes the span lasts: end-start for same-day or overnight, and the
   * whole 1440 for an all-day schedule (start == end).
   */
  fun lengthMin(startMin: Int, endMin: Int): Int = when {
    // Equal bounds mean the whole day, so the length is 1440, not 0.
    startMin == endMin -> 1440
    startMin < endMin -> endMin - startMin
    else -> (1440 - startMin) + endMin
  }

  /**
   * Does [local] time fall inside this schedule? For overnight spans, the
   * part before endMin belongs to the night that began yesterday (checked on
   * yesterday's weekday); an all-day span needs no clock at all, just the weekday.
   */
  fun inWindow(local: LocalDateTime, startMin: Int, endMin: Int, daysMask: Int): Boolean {
    val minutes = local.hour * 60 + local.minute
    val today = local.dayOfWeek.value - 1
    // Adding 6 instead of subtracting 1 keeps the index non-negative, so Mon (0) gives Sun (6).
    val yesterday = (today + 6) % 7
    return when {
      startMin == endMin -> isOn(daysMask, today)
      // The end minute is excluded: for 540–1020, 16:59 is inside and 17:00 is not.
      startMin < endMin -> isOn(daysMask, today) && minutes in startMin until endMin
      else -> (isOn(daysMask, today) && minutes >= startMin) ||
          (isOn(daysMask, yesterday) && minutes < endMin)
    }
  }

  /** [inWindow] for an instant in [zone]. */
  fun inWindow(nowMs: Long, zone: ZoneId, startMin: Int, endMin: Int, daysMask: Int): Boolean {
    val local = LocalDateTime.ofInstant(Instant.ofEpochMilli(nowMs), zone)
    return inWindow(local, startMin, endMin, daysMask)
  }

  /** [inWindow] for a bedtime window. */
  fun inWindow(nowMs: Long, zone: ZoneId, s: Schedule): Boolean =
    inWindow(nowMs, zone, s.startMin, s.endMin, s.daysMask)

  /**
   * The instance of [s] that ENDS on local day [day], when [s] selects it.
   * Same-day schedules end on their own day; all-day schedules close at midnight.
   */
  fun instanceEndingOn(day: Long, s: Schedule, zones: ZoneSpans): NightWindow? = when {
    // An overnight instance ending on [day] started the day before, so the
    // mask is checked on that earlier day.
    overnight(s.startMin, s.endMin) -> {
      // For 1380–360 set on Mon only, the night ending Tue starts Mon 23:00 and is kept; the one
      // ending Mon would need Sun set.
      val startDay = day - 1
      if (!isOn(s.daysMask, weekdayOf(startDay))) null
      else NightWindow(DayMath.at(startDay, s.startMin, zones), DayMath.at(day, s.endMin, zones),
        true)
    }
    // Same-day and all-day spans are checked on [day] itself.
    !isOn(s.daysMask, weekdayOf(day)) -> null
    else -> if (s.startMin < s.endMin) {
      NightWindow(DayMath.at(day, s.startMin, zones), DayMath.at(day, s.endMin, zones), true)
    } else {
      // All day: the whole of [day], midnight to midnight.
      NightWindow(DayMath.dayStart(day, zones), DayMath.dayStart(day + 1, zones), true)
    }
  }

  /**
   * The window a report for night-ending-[day] covers: the matching schedule's
   * span when one is passed and selects that day, otherwise the fixed
   * 23:00 - 06:00 default night.
   */
  fun nightWindow(day: Long, zones: ZoneSpans, bedtime: Schedule?): NightWindow {
    // A schedule that skips [day] falls through to the default night rather than giving null.
    if (bedtime != null) instanceEndingOn(day, bedtime, zones)?.let { return it }
    return NightWindow(DayMath.at(day - 1, DEFAULT_NIGHT_START_MIN, zones),
      DayMath.at(day, DEFAULT_NIGHT_END_MIN, zones), false)
  }

  /** Human-readable weekday selection. */
  fun describeDays(mask: Int): String = when (mask and ALL_DAYS) {
    // Bits above 6 are dropped first, so 128 also reads as no nights.
    0 -> "no nights"
    ALL_DAYS -> "every night"
    WEEKDAYS -> "Mon–Fri nights"
    WEEKENDS -> "Sat & Sun nights"
    // 15 sets bits 0..3 and 64 sets bit 6, giving 79.
    15 + 64 -> "school nights (Sun–Thu)"   // Mon-Thu plus Sun
    else -> dayNames.filterIndexed { i, _ -> isOn(mask, i) }.joinToString(", ")
  }
}
