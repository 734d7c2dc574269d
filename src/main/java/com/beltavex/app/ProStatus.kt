package com.beltavex.app

sealed class ProStatus {
    /**
     * True for every status except Free.
     */
    abstract val active: Boolean

    object Free : ProStatus() { override val active get() = false }

    data class Trial(val endsAt: Long, val daysLeft: Int) : ProStatus() {
        override val active get() = true
    }

    data class OnAccount(val plan: String, val until: Long?, val renews: Boolean) :
        ProStatus() { override val active get() = true }

    // Pro granted by the build itself rather than by an account.
    object ThisBuild : ProStatus() { override val active get() = true }
}
