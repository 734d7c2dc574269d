/*
 * Holds the fixed data the blocking code reads: per-app rules, views derived from those rules,
 * browser URL-bar view ids, and tables of domains, keywords and app names. All of it is built once
 * from literals when the object is first initialised, so none of it is read from disk or the
 * network. The rules list is the single source for ruleKeys and wholeApp, so adding or changing a
 * rule there changes both. Browser entries go through the private browser helper, which turns bare
 * view ids into full resource names. The trackedApps, socialSites and datingSites maps are linked
 * maps, so iterating them follows the order written here.
 */
package com.beltavex.app.core

/**
 * Built-in blocking rules, browser URL-bar ids and site/app lists, baked in so a fresh
 * install works without any download.
 */
object BundledConfig {

    /**
     * Key of the dating rule in rules. Because it is a constant, the rule and any code comparing
     * against ruleKeys or wholeApp use the same string, and a rename happens in one place.
     */
    const val DATING = "dating"

    /** Dating apps closed by the dating rule. */
    val DATING_PACKAGES = listOf(
        "com.tinder",
        "com.bumble.app", "co.hinge.app", "com.okcupid.okcupid", "com.match.android.matchmobile",
        "com.pof.android", "com.grindrapp.android", "com.badoo.mobile", "com.coffeemeetsbagel",
        "com.weareher.her", "co.feeld", "com.ftw_and_co.happn", "com.zoosk.zoosk",
        "com.eharmony", "enterprises.dating.boo", "com.taggedapp", "com.hily.app",
        "com.takimi.android", "com.spark.jdate", "com.spark.christianmingle",
        "com.affinityapps.blk", "com.affinityapps.chispa", "com.affinityapps.twozerofour",
    )

    /** seconds. */
    const val OPEN_GAP_S = 60

    /**
     * Only the TikTok and dating rules set blockWholeApp, so only they appear in wholeApp. The
     * other rules carry view ids, tab labels or full-screen id hints instead, and the Facebook
     * rule carries tab labels alone. The dating rule reuses DATING_PACKAGES, so editing that list
     * changes both this rule and its wholeApp set. The order here is the order ruleKeys keeps.
     */
    val rules: List<ConfigRule> = listOf(
        ConfigRule(
            key = "instagram", title = "Instagram Reels", subtitle = "Feed, Stories, DMs and posts still work",
            packages = listOf("com.instagram.android"),
            viewIds = listOf(
                "clips_viewer_view_pager", "clips_viewer_container", "clips_viewer_fragment_container",
            ),
            tabLabels = listOf("Reels"), fullScreenIdHints = listOf("clips_viewer"),
        ),
        ConfigRule(
            key = "youtube", title = "YouTube Shorts", subtitle = "Normal videos, search and subscriptions still work",
            packages = listOf("com.google.android.youtube"),
            viewIds = listOf(
                "reel_recycler", "reel_player_page_container", "reel_watch_player", "reel_watch_fragment_root",
            ),
            tabLabels = listOf("Shorts"),
            fullScreenIdHints = listOf("reel_watch", "reel_player", "shorts_player"),
        ),
        ConfigRule(
            key = "facebook", title = "Facebook Reels", subtitle = "Best effort – Facebook hides most of its layout",
            packages = listOf("com.facebook.katana"),
            tabLabels = listOf("Reels"),
        ),
        ConfigRule(
            key = "snapchat", title = "Snapchat Spotlight (Snap reels)", subtitle = "Chats, camera and friends' Stories still work",
            packages = listOf("com.snapchat.android"),
            tabLabels = listOf("Spotlight"), fullScreenIdHints = listOf("spotlight"),
        ),
        ConfigRule(
            key = "tiktok", title = "TikTok (whole app)", subtitle = "TikTok is only a scrolling feed, so it's closed entirely",
            packages = listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill"),
            blockWholeApp = true,
        ),
        ConfigRule(
            key = DATING, title = "Dating apps", subtitle = "Tinder, Bumble, Hinge and more are closed, and their websites too",
            packages = DATING_PACKAGES,
            blockWholeApp = true,
        ),
    )

    /**
     * Collected into a LinkedHashSet, so keys keep the order of rules and a repeated key would
     * appear only once. For the list above, iteration gives instagram, youtube, facebook,
     * snapchat, tiktok, dating.
     */
    val ruleKeys: Set<String> = rules.mapTo(LinkedHashSet()) { it.key }

    /** Whole-app rules: rule key to the packages that are closed entirely. */
    val wholeApp: Map<String, Set<String>> =
        rules.filter { it.blockWholeApp }.associate { it.key to it.packages.toSet() }

    /**
     * Each entry stores its ids fully qualified by browser(). For example,
     * browser("com.android.chrome", "url_bar") stores com.android.chrome:id/url_bar. Some packages
     * list two or three ids, covering more than one URL-bar view name for the same browser, such
     * as Firefox's display and edit views.
     */
    val browsers: List<BrowserEntry> = listOf(
        browser("com.android.chrome", "url_bar"),
        browser("com.chrome.beta", "url_bar"),
        browser("com.chrome.dev", "url_bar"),
        browser("com.chrome.canary", "url_bar"),
        browser("com.brave.browser", "url_bar"),
        browser("com.microsoft.emmx", "url_bar"),
        browser("com.vivaldi.browser", "url_bar"),
        browser("com.kiwibrowser.browser", "url_bar"),
        browser("com.sec.android.app.sbrowser", "location_bar_edit_text", "custom_tab_toolbar_url_bar_text"),
        browser("org.mozilla.firefox", "mozac_browser_toolbar_url_view", "url_bar_title", "mozac_browser_toolbar_edit_url_view"),
        browser("org.mozilla.firefox_beta", "mozac_browser_toolbar_url_view", "mozac_browser_toolbar_edit_url_view"),
        browser("org.mozilla.focus", "display_url", "mozac_browser_toolbar_url_view"),
        browser("com.opera.browser", "url_field"),
        browser("com.opera.mini.native", "url_field"),
        browser("com.duckduckgo.mobile.android", "omnibarTextInput"),
        browser("com.mi.globalbrowser", "url", "search_hint"),
        browser("com.UCMobile.intl", "titlebar_text"),
    )

    /** Adult site domains. */
    val adultDomains: List<String> = listOf(
        "pornhub.com", "xvideos.com", "xnxx.com", "xhamster.com",
        "redtube.com", "youporn.com", "tube8.com", "spankbang.com", "eporner.com", "tnaflix.com", "motherless.com",
        "erome.com", "hqporner.com", "porntrex.com", "thumbzilla.com", "beeg.com", "txxx.com", "hclips.com",
        "porn.com", "youjizz.com", "drtuber.com", "sunporno.com", "fapello.com", "rule34.xxx", "rule34.paheal.net",
        "e621.net", "nhentai.net", "hanime.tv", "hentaihaven.xxx", "onlyfans.com", "fansly.com", "chaturbate.com",
        "stripchat.com", "bongacams.com", "livejasmin.com", "camsoda.com", "cam4.com", "myfreecams.com",
        "flirt4free.com", "brazzers.com", "realitykings.com", "bangbros.com", "naughtyamerica.com", "mofos.com",
        "xart.com", "playboy.com", "manyvids.com", "clips4sale.com", "iwantclips.com", "literotica.com",
        "f95zone.to", "nutaku.net", "adultfriendfinder.com", "ashleymadison.com", "sxyprn.com", "porngeek.com",
        "theporndude.com", "missav.com", "javhd.com", "jable.tv", "noodlemagazine.com", "pornpics.com",
        "imagefap.com", "sex.com", "4tube.com", "porntube.com", "pornone.com", "slutload.com", "ixxx.com",
        "xxxbunker.com", "vporn.com", "fuq.com", "redgifs.com", "scrolller.com", "coomer.su", "kemono.su",
        "simpcity.su", "thothub.to",
    )

    /** Adult keywords. */
    val adultKeywords: List<String> = listOf(
        "porn", "xxx", "hentai", "xvideo", "xnxx", "xhamster", "redtube", "youporn", "onlyfans",
        "chaturbate", "stripchat", "nsfw", "rule34", "nhentai", "sexcam", "sextube", "freesex", "camgirl",
        "milf", "nude", "boobs", "pussy", "blowjob", "cumshot", "gangbang", "creampie", "deepthroat",
        "bdsm", "erotic", "camsex", "sexting", "lesbian sex", "anal sex", "sex video", "sex videos",
        "sex tape", "leaked nudes",
    )

    /** Allowed phrases that contain an adult keyword. */
    val adultAllowed: List<String> = listOf(
        "pornography addiction",
        "porn addiction",
        "quit porn",
        "milford",
        "milfoil",
        "pussy cat",
        "pussycat",
        "pussy willow",
    )

    /**
     * Empty as shipped, so code reading this list gets no entries.
     */
    val ignoreApps: List<String> = emptyList()

    /** Tracked apps, package to display name. */
    val trackedApps: Map<String, String> = linkedMapOf(
        "com.instagram.android" to "Instagram",
        "com.google.android.youtube" to "YouTube",
        "com.zhiliaoapp.musically" to "TikTok",
        "com.ss.android.ugc.trill" to "TikTok",
        "com.facebook.katana" to "Facebook",
        "com.snapchat.android" to "Snapchat",
        "com.twitter.android" to "X",
        "com.reddit.frontpage" to "Reddit",
        "com.instagram.barcelona" to "Threads",
        "com.pinterest" to "Pinterest",
        "com.tumblr" to "Tumblr",
        "tv.twitch.android.app" to "Twitch",
    )

    /** Social site domains to display names. */
    val socialSites: Map<String, String> = linkedMapOf(
        "instagram.com" to "Instagram",
        "youtube.com" to "YouTube",
        "youtu.be" to "YouTube",
        "tiktok.com" to "TikTok",
        "facebook.com" to "Facebook",
        "fb.com" to "Facebook",
        "snapchat.com" to "Snapchat",
        "x.com" to "X",
        "twitter.com" to "X",
        "reddit.com" to "Reddit",
        "threads.net" to "Threads",
        "threads.com" to "Threads",
        "pinterest.com" to "Pinterest",
        "tumblr.com" to "Tumblr",
        "twitch.tv" to "Twitch",
    )

    /**
     * Maps each domain to a display name, in the same shape as socialSites. Several domains may
     * share one name; for example, pof.com and plentyoffish.com both map to Plenty of Fish.
     * linkedMapOf keeps this insertion order when the map is iterated.
     */
    val datingSites: Map<String, String> = linkedMapOf(
        "tinder.com" to "Tinder",
        "bumble.com" to "Bumble",
        "hinge.co" to "Hinge",
        "okcupid.com" to "OkCupid",
        "match.com" to "Match",
        "pof.com" to "Plenty of Fish",
        "plentyoffish.com" to "Plenty of Fish",
        "grindr.com" to "Grindr",
        "badoo.com" to "Badoo",
        "coffeemeetsbagel.com" to "Coffee Meets Bagel",
        "weareher.com" to "HER",
        "feeld.co" to "Feeld",
        "happn.com" to "happn",
        "zoosk.com" to "Zoosk",
        "eharmony.com" to "eharmony",
        "boo.world" to "Boo",
        "tagged.com" to "Tagged",
        "hily.com" to "Hily",
        "taimi.com" to "Taimi",
        "jdate.com" to "Jdate",
        "christianmingle.com" to "Christian Mingle",
    )

    /**
     * Prefixes each bare id with the package and ":id/", the package:id/name form of a full
     * Android view resource name. Called with no ids, it gives the entry an empty list.
     */
    private fun browser(pkg: String, vararg ids: String) =
        BrowserEntry(pkg, ids.map { "$pkg:id/$it" })
}
