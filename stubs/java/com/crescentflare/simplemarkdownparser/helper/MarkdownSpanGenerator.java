// Stand-in for com.crescentflare.simplemarkdownparser: the caller's choice of span per markdown tag.
package com.crescentflare.simplemarkdownparser.helper;

import android.text.SpannableStringBuilder;

import com.crescentflare.simplemarkdownparsercore.MarkdownTag;

public interface MarkdownSpanGenerator {

    /** Styles [start, end) of the builder; url is the link's target, or a list item's token. */
    void applySpan(SpannableStringBuilder builder, MarkdownTag.Type type, int level, int start, int end, String url);

    /** The text shown before a list item, such as a bullet or its number. */
    String getListToken(MarkdownTag.Type type, int level, int numberInOrderedList);
}
