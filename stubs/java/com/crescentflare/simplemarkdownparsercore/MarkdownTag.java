// Stand-in for com.crescentflare.simplemarkdownparser(core): the kinds of markdown found in text.
package com.crescentflare.simplemarkdownparsercore;

public class MarkdownTag {

    public enum Type {
        /** Space between blocks; level is the number of blank lines there. */
        Paragraph,
        /** A "#" line; level is the number of "#". */
        Header,
        /** An item of a "-", "*" or "+" list; level is the nesting depth, from 1. */
        UnorderedList,
        /** An item of a "1." list; level is the nesting depth, from 1. */
        OrderedList,
        /** Emphasis; level 1 for *text*, 2 for **text**, 3 for ***text*** (or with _). */
        TextStyle,
        /** ~~text~~ */
        AlternativeTextStyle,
        /** [text](url) */
        Link
    }
}
