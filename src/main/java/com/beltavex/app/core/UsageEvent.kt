package com.beltavex.app.core

/**
 * The usage-event types the collector records, matching the raw `UsageEvents.Event.eventType`
 * int values. Defined here so the core carries no Android type.
 */
object UsageEvent {
    /** The foregrounded app changed - the core foreground signal. */
    const val MOVE_TO_FOREGROUND = 1

    /** An app was backgrounded. */
    const val MOVE_TO_BACKGROUND = 2

    /** A user interaction with the device. */
    const val USER_INTERACTION = 7

    /** The screen turned on (`UsageEvents.Event.SCREEN_INTERACTIVE`). */
    const val SCREEN_INTERACTIVE = 15

    /** The screen turned off (`UsageEvents.Event.SCREEN_NON_INTERACTIVE`). */
    const val SCREEN_NON_INTERACTIVE = 16

    /** The lock screen was shown. */
    const val KEYGUARD_SHOWN = 17

    /** The keyguard was dismissed - the sign of unlocking. */
    const val KEYGUARD_HIDDEN = 18

    /** An app's activity came to the foreground. */
    const val ACTIVITY_RESUMED = 1

    /** An app's activity went to the background. */
    const val ACTIVITY_PAUSED = 2

    /** An activity is fully off-screen. */
    const val ACTIVITY_STOPPED = 23

    /** The event types the collector records. */
    val COLLECTED: IntArray =
        intArrayOf(
            MOVE_TO_FOREGROUND,
            MOVE_TO_BACKGROUND,
            USER_INTERACTION,
            SCREEN_INTERACTIVE,
            SCREEN_NON_INTERACTIVE,
            KEYGUARD_SHOWN,
            KEYGUARD_HIDDEN,
            ACTIVITY_STOPPED,
            DEVICE_SHUTDOWN,
            DEVICE_STARTUP,
        )

    /** The device shut down (`UsageEvents.Event.DEVICE_SHUTDOWN`). */
    const val DEVICE_SHUTDOWN = 26

    /** The device started up (`UsageEvents.Event.DEVICE_STARTUP`). */
    const val DEVICE_STARTUP = 27

    /** A type that turns the screen on or off, or shows or dismisses the keyguard. */
    fun isScreen(type: Int): Boolean = type in SCREEN_INTERACTIVE..KEYGUARD_HIDDEN

    /** A type that shows or dismisses the keyguard. */
    fun isKeyguard(type: Int): Boolean = type == KEYGUARD_SHOWN || type == KEYGUARD_HIDDEN
}
