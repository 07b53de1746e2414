/*
 * Turns a markdown string into an Android Spanned by running SimpleMarkdownConverter with a custom
 * span generator. The converter calls applySpan for each tagged range; applySpan maps the tag type
 * to a style, strikethrough, link, list or relative-size span. It also calls getListToken to get
 * the marker text shown before each list item.
 */
package com.dallaren.joyn.markdown;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import com.crescentflare.simplemarkdownparser.SimpleMarkdownConverter;
import com.crescentflare.simplemarkdownparser.helper.AlignedListSpan;
import com.crescentflare.simplemarkdownparser.helper.MarkdownSpanGenerator;
import com.crescentflare.simplemarkdownparsercore.MarkdownTag;

public class DefaultMarkdownRenderer {

    public Spanned toSpanned(String markdownString) {
        return SimpleMarkdownConverter.toSpannable(markdownString, new MarkdownSpanGenerator() {
            @Override
            public void applySpan(SpannableStringBuilder spannableStringBuilder, MarkdownTag.Type type, int level, int start, int end, String url) {
                // There is no default branch, so a tag type not listed here gets no span.
                switch (type) {
                    case TextStyle:
                        // The level selects italic, bold or both
                        int style = Typeface.NORMAL;
                        switch (level) {
                            case 1: style = Typeface.ITALIC; break;
                            case 2: style = Typeface.BOLD; break;
                            case 3: style = Typeface.BOLD_ITALIC; break;
                        }
                        // Spans are exclusive at both ends, so text inserted at a range boundary
                        // does not take on the style.
                        spannableStringBuilder.setSpan(new StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case AlternativeTextStyle:
                        spannableStringBuilder.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case Link:
                        spannableStringBuilder.setSpan(new URLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case UnorderedList:
                    case OrderedList:
                        // The level here can be used for indentation of lists
                        spannableStringBuilder.setSpan(new AlignedListSpan(url, 20 + (level - 1) * 10, 8), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case Header:
                        // And to use different sizes for headers
                        spannableStringBuilder.setSpan(new RelativeSizeSpan(2.0f - (level * 0.15f)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case Paragraph:
                        // The size scales linearly with level: level 2 gives normal size (1.0),
                        // level 1 half size.
                        spannableStringBuilder.setSpan(new RelativeSizeSpan(0.5f * level), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                }
            }

            @Override
            public String getListToken(MarkdownTag.Type type, int level, int numberInOrderedList) {
                StringBuilder indent = new StringBuilder();
                if (type == MarkdownTag.Type.OrderedList) {
                    // For ordered lists the number in the list decides how many "i" characters precede the dot
                    for (int i = 0; i < numberInOrderedList; i++) {
                        indent.append("i");
                    }
                    indent.append(".");
                } else {
                    // Here we add one bullet per level
                    for (int i = 0; i < level; i++) {
                        indent.append("\u2022");
                    }
                }
                return indent.toString();
            }
        });
    }
}
