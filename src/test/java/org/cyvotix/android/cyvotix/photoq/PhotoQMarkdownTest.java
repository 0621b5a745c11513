/*
 * Checks that PhotoQMarkdown turns a small markdown subset into HTML: headings, bulleted lists,
 * bold, code, links and paragraphs.
 */
package org.cyvotix.android.cyvotix.photoq;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhotoQMarkdownTest {

    @Test
    public void rendersHeadingsListsAndInlineMarkupOverEscapedText() {
        // HTML is escaped before the markup is applied, so the angle brackets in the heading
        // become entities while the generated tags stay live.
        String html = PhotoQMarkdown.toHtml("## Leaf <care>\n- **water** daily\n- see [guide](https://x.example/a)\nuse `1007+`");
        assertEquals("<h2>Leaf &lt;care&gt;</h2><ul><li><b>water</b> daily</li>"
            + "<li>see <a href=\"https://x.example/a\">guide</a></li></ul><p>use <code>1007+</code></p>", html);
    }

    @Test
    public void headingsListsLinksAndBlankLinesFollowTheirRules() {
        // The heading level follows the number of leading # signs.
        assertEquals("<h3>a</h3><h1>b</h1>", PhotoQMarkdown.toHtml("### a\n# b"));
        // A blank line between list items closes the list, so the two items end up in separate
        // lists.
        assertEquals("a blank line closes a list", "<ul><li>a</li></ul><ul><li>b</li></ul>", PhotoQMarkdown.toHtml("- a\n\n- b"));
        // The mailto link becomes an anchor, while the javascript link is left as literal text.
        assertEquals("<p><a href=\"mailto:q@x.example\">mail</a> [js](javascript:alert(1))</p>",
            PhotoQMarkdown.toHtml("[mail](mailto:q@x.example) [js](javascript:alert(1))"));
        // A double quote inside the URL is escaped as &quot;, so it cannot end the href attribute.
        assertEquals("quotes cannot leave the href", "<p><a href=\"https://x.example/&quot;onclick\">x</a></p>",
            PhotoQMarkdown.toHtml("[x](https://x.example/\"onclick)"));
        // Null input yields an empty string instead of an exception.
        assertEquals("", PhotoQMarkdown.toHtml(null));
    }
}
