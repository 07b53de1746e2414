// Stand-in for com.crescentflare.simplemarkdownparser: indents a list item and draws its token.
package com.crescentflare.simplemarkdownparser.helper;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/** Indents by margin dp and draws the token right-aligned, spacing dp before the item's text. */
public class AlignedListSpan implements LeadingMarginSpan {

    private final String token;
    private final int margin;
    private final int spacing;

    public AlignedListSpan(String token, int margin, int spacing) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        this.token = token == null ? "" : token;
        this.margin = Math.round(margin * density);
        this.spacing = Math.round(spacing * density);
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return margin;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        if (!first || !(text instanceof Spanned) || ((Spanned) text).getSpanStart(this) != start) return;
        float width = paint.measureText(token);
        float drawX = dir > 0 ? x + margin - spacing - width : x - margin + spacing;
        canvas.drawText(token, drawX, baseline, paint);
    }
}
