package com.alsafen.desktop.cloud

import kotlin.text.Regex
import kotlin.text.RegexOption

fun parseWebDavMeta(
    xml: String,
    parseDate: (String?) -> Long,
): RemoteMeta {
    // Any namespace prefix is accepted. Example: W/"abc" or &quot;abc&quot; becomes abc. A blank
    // value gives null, so time is compared instead.
    val etag = Regex(
        "<(?:[a-zA-Z0-9]+:)?getetag[^>]*>([^<]*)</(?:[a-zA-Z0-9]+:)?getetag>",
        RegexOption.IGNORE_CASE,
    ).find(xml)?.groupValues?.get(1)?.trim()
        ?.removePrefix("W/")
        ?.trim('"')
        ?.replace("&quot;", "")
        ?.trim('"')
        ?.takeIf { it.isNotBlank() }

    // A missing or empty element passes null to parseDate.
    val modStr = Regex(
        "<(?:[a-zA-Z0-9]+:)?getlastmodified[^>]*>([^<]+)</(?:[a-zA-Z0-9]+:)?getlastmodified>",
        RegexOption.IGNORE_CASE,
    ).find(xml)?.groupValues?.get(1)?.trim()

    return RemoteMeta(rev = etag, modifiedMillis = parseDate(modStr))
}
