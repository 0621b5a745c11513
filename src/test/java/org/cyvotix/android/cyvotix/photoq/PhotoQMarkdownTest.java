package org.cyvotix.android.cyvotix.photoq;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhotoQMarkdownTest {

    @Test
    public void rendersHeadingsListsAndInlineMarkupOverEscapedText() {
        String html = PhotoQMarkdown.toHtml("## Leaf <care>\n- **water** daily\n- see [guide](https://x.example/a)\nuse `1007+`");
        assertEquals("<h2>Leaf &lt;care&gt;</h2><ul><li><b>water</b> daily</li>"
            + "<li>see <a href=\"https://x.example/a\">guide</a></li></ul><p>use <code>1007+</code></p>", html);
    }
}
