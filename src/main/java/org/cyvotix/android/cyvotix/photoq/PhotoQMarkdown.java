/*
 * Converts a small Markdown subset into HTML for Html.fromHtml, one line at a time. The whole text
 * is escaped first, then block prefixes are handled, then bold, code and links inside each line,
 * in that order. Because escaping comes first, angle brackets and quotes in the input cannot form
 * tags, and the patterns below match against already-escaped text.
 */
package org.cyvotix.android.cyvotix.photoq;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small Markdown-to-HTML renderer. Text is escaped before markup is added. */
public final class PhotoQMarkdown {
  /**
   * The URL stops at a space or ")". Quotes were already turned into &quot;, so the href attribute
   * cannot be closed early. Only http, https and mailto targets become links, in any letter case.
   */
  private static final Pattern LINK = Pattern.compile(
      "\\[([^]]+)]\\((https?://[^ )]+|mailto:[^ )]+)\\)", Pattern.CASE_INSENSITIVE);
  private static final Pattern BOLD = Pattern.compile("\\*\\*([^*]+)\\*\\*");
  private static final Pattern CODE = Pattern.compile("`([^`]+)`");

  private PhotoQMarkdown() {}

  public static String toHtml(String markdown) {
    // The -1 limit keeps trailing empty lines. Blank lines emit nothing but still close an open
    // list.
    String[] lines = escape(markdown == null ? "" : markdown).split("\\r?\\n", -1);
    StringBuilder html = new StringBuilder();
    boolean open = false;
    for (String line : lines) {
      // open tracks an unclosed <ul>: consecutive "- " lines share one list, and any other line
      // closes it first.
      if (line.startsWith("- ")) {
        if (!open) {
          html.append("<ul>");
          open = true;
        }
        html.append("<li>").append(inline(line.substring(2))).append("</li>");
      } else {
        if (open) {
          html.append("</ul>");
          open = false;
        }
        // Each prefix needs its space, so "#Title" falls through to a paragraph.
        if (line.startsWith("### ")) html.append("<h3>").append(inline(line.substring(4))).append("</h3>");
        else if (line.startsWith("## ")) html.append("<h2>").append(inline(line.substring(3))).append("</h2>");
        else if (line.startsWith("# ")) html.append("<h1>").append(inline(line.substring(2))).append("</h1>");
        else if (!line.trim().isEmpty()) html.append("<p>").append(inline(line)).append("</p>");
      }
    }
    if (open) html.append("</ul>");
    return html.toString();
  }

  private static String inline(String text) {
    // Bold runs before code, so "`**x**`" becomes <code><b>x</b></code>.
    text = replace(BOLD, text, "<b>$1</b>");
    text = replace(CODE, text, "<code>$1</code>");
    Matcher match = LINK.matcher(text);
    StringBuffer output = new StringBuffer();
    while (match.find()) {
      // quoteReplacement stops "$" or "\" inside a label or URL from being read as a group
      // reference.
      match.appendReplacement(output, Matcher.quoteReplacement(
          "<a href=\"" + match.group(2) + "\">" + match.group(1) + "</a>"));
    }
    match.appendTail(output);
    return output.toString();
  }

  private static String replace(Pattern pattern, String text, String replacement) {
    return pattern.matcher(text).replaceAll(replacement);
  }

  private static String escape(String text) {
    // "&" is replaced first so that the entities produced by the later replacements are not
    // escaped again.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }
}
