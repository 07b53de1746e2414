// Stand-in for com.crescentflare.simplemarkdownparser: turns markdown into styled text.
package com.crescentflare.simplemarkdownparser;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.crescentflare.simplemarkdownparser.helper.MarkdownSpanGenerator;
import com.crescentflare.simplemarkdownparsercore.MarkdownTag.Type;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads headers, paragraphs (lines joined until a blank line), "-"/"*"/"+" and "1." lists nested by
 * indentation, and inline emphasis, strike-through and links. The markers are dropped from the
 * text and the generator is asked for a span for each.
 */
public final class SimpleMarkdownConverter {

    private static final Pattern HEADER = Pattern.compile("^\\s{0,3}(#{1,6})\\s+(.*?)[\\s#]*$");
    private static final Pattern LIST_ITEM = Pattern.compile("^(\\s*)([-*+]|\\d+[.)])\\s+(.*)$");

    private SimpleMarkdownConverter() {
    }

    public static Spannable toSpannable(String markdown, MarkdownSpanGenerator generator) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        Deque<Integer> listIndents = new ArrayDeque<>();
        int[] numbers = new int[32];
        int blankLines = 0;
        boolean inParagraph = false;
        for (String line : markdown.replace("\r\n", "\n").split("\n")) {
            if (line.trim().isEmpty()) {
                blankLines++;
                inParagraph = false;
                continue;
            }
            Matcher header = HEADER.matcher(line);
            Matcher item = header.matches() ? null : LIST_ITEM.matcher(line);
            boolean isItem = item != null && item.matches();
            if (inParagraph && !isItem && !header.matches()) {
                // a further line of the same paragraph
                out.append(' ');
                appendInline(out, line.trim(), generator);
                continue;
            }
            if (out.length() > 0) {
                out.append('\n');
                if (blankLines > 0) {
                    int start = out.length();
                    out.append('\n');
                    generator.applySpan(out, Type.Paragraph, blankLines, start, out.length(), null);
                }
            }
            blankLines = 0;
            int start = out.length();
            if (header.matches()) {
                listIndents.clear();
                inParagraph = false;
                appendInline(out, header.group(2), generator);
                generator.applySpan(out, Type.Header, header.group(1).length(), start, out.length(), null);
            } else if (isItem) {
                int indent = item.group(1).replace("\t", "    ").length();
                while (!listIndents.isEmpty() && listIndents.peek() > indent) listIndents.pop();
                if (listIndents.isEmpty() || listIndents.peek() < indent) {
                    listIndents.push(indent);
                    if (listIndents.size() < numbers.length) numbers[listIndents.size()] = 0;
                }
                int level = Math.min(listIndents.size(), numbers.length - 1);
                Type type = Character.isDigit(item.group(2).charAt(0)) ? Type.OrderedList : Type.UnorderedList;
                String token = generator.getListToken(type, level, ++numbers[level]);
                inParagraph = false;
                appendInline(out, item.group(3).trim(), generator);
                generator.applySpan(out, type, level, start, out.length(), token);
            } else {
                listIndents.clear();
                inParagraph = true;
                appendInline(out, line.trim(), generator);
            }
        }
        return out;
    }

    /** Appends text with its inline markers read and dropped, asking for a span for each. */
    private static void appendInline(SpannableStringBuilder out, String text, MarkdownSpanGenerator generator) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                out.append(text.charAt(i + 1));
                i += 2;
                continue;
            }
            if (c == '[') {
                int middle = text.indexOf("](", i);
                int end = middle < 0 ? -1 : text.indexOf(')', middle);
                if (end > 0) {
                    int start = out.length();
                    appendInline(out, text.substring(i + 1, middle), generator);
                    generator.applySpan(out, Type.Link, 1, start, out.length(), text.substring(middle + 2, end).trim());
                    i = end + 1;
                    continue;
                }
            }
            if (c == '*' || c == '_' || c == '~') {
                int n = 1;
                while (n < 3 && i + n < text.length() && text.charAt(i + n) == c) n++;
                boolean opens = (c != '~' || n == 2) && i + n < text.length()
                        && !Character.isWhitespace(text.charAt(i + n))
                        && (c != '_' || i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)));
                int end = opens ? findClose(text, c, n, i + n) : -1;
                if (end > 0) {
                    int start = out.length();
                    appendInline(out, text.substring(i + n, end), generator);
                    generator.applySpan(out, c == '~' ? Type.AlternativeTextStyle : Type.TextStyle,
                            c == '~' ? 1 : n, start, out.length(), null);
                    i = end + n;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
    }

    /** The index of a run of exactly n marker characters after from, not after whitespace. */
    private static int findClose(String text, char marker, int n, int from) {
        int j = from + 1;
        while (j < text.length()) {
            int run = 0;
            while (j + run < text.length() && text.charAt(j + run) == marker) run++;
            if (run == n && !Character.isWhitespace(text.charAt(j - 1))) return j;
            j += Math.max(run, 1);
        }
        return -1;
    }
}
