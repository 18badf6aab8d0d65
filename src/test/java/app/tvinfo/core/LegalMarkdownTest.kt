/*
 * LegalMarkdown.safeLink accepts http or https in any letter case with a host and no user info,
 * and mailto with an address. It refuses relative paths, other schemes and hosts with spaces.
 * parse turns links that safeLink refuses into plain text runs.
 */
package app.tvinfo.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LegalMarkdownTest {
    @Test fun safeLinks() {
        listOf("https://example.com/terms", "HTTP://example.com", "mailto:help@example.com")
            .forEach { assertTrue(it, LegalMarkdown.safeLink(it)) }
        listOf("https://user@example.com/", "https:///terms", "mailto:", "/privacy", "javascript:alert(1)",
            "ftp://example.com", "http://exa mple.com").forEach { assertFalse(it, LegalMarkdown.safeLink(it)) }
    }

    @Test fun unsafeLinkBecomesText() {
        assertEquals(listOf(LegalMarkdown.Block(listOf(LegalMarkdown.Run("ok", link = "https://a.example"), LegalMarkdown.Run(" "),
            LegalMarkdown.Run("bad")))), LegalMarkdown.parse("[ok](https://a.example) [bad](javascript:x)"))
    }

}
