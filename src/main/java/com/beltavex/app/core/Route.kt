package com.beltavex.app.core

/**
 * Enumerates nine route kinds; ordinal order follows the declaration order.
 */
enum class Route { TOKEN, STATUS, LOGOUT, CONSENT, SYNC, HISTORY, DATA_DELETE, CONFIG, PLANS }
