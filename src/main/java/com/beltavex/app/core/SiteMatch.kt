package com.beltavex.app.core

/** Host matching for website blocking. */
object SiteMatch {
  /**
   * Extract the lowercase host for matching blocked sites.
   *
   * URLs are truncated at the first slash, query, fragment, or space, then
   * credentials and port are removed and trailing dots are trimmed.
   */
  fun hostOf(url: String): String {
    var s = url.trim().lowercase()
    val schemeEnd = s.indexOf("://")
    if (schemeEnd in 1..10) s = s.substring(schemeEnd + 3)
    // Cut at the first path/query/fragment/space character.
    val cut = s.indexOfAny(charArrayOf('/', '?', '#', ' ')).let {
      if (it < 0) s.length else it
    }
    var host = s.substring(0, cut)
    host = host.substringAfterLast('@')   // drop user:pass
    host = host.substringBefore(':')      // drop port
    return host.trimEnd('.')              // drop fqdn trailing dot
  }

  /** True when [host] equals one of [domains] or is a subdomain of one. */
  fun matchesDomain(host: String, domains: Collection<String>): Boolean {
    if (host.isEmpty()) return false
    // The leading dot keeps "notexample.com" from matching "example.com".
    return domains.any { d -> host == d || host.endsWith(".$d") }
  }

  /** The site name mapped to the domain [url]'s host belongs to, else null. */
  fun siteFor(url: String, sites: Map<String, String>): String? {
    val host = hostOf(url)
    if (host.isEmpty()) return null
    // When several keys match, the first in the map's iteration order wins.
    return sites.entries.firstOrNull { host == it.key || host.endsWith(".${it.key}") }?.value
  }
}
