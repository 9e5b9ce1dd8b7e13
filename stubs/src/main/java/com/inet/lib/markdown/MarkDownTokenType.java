// Stands in for the host platform (com.inet.lib.markdown); written from the project's calls, see README.
package com.inet.lib.markdown;

/**
 * The kinds of markdown tokens. Bold … CodeClose mark inline formatting (stand-in internal: the callers know the
 * others only).
 */
public enum MarkDownTokenType {
    Text, Hyperlink, HyperlinkClose, Extension1, Extension2, HardBreak, SoftBreak, ListItem, ListItemClose, Heading1, Heading2, Heading3, Heading4, Heading5, Heading6, Heading1Close, Heading2Close, Heading3Close, Heading4Close, Heading5Close, Heading6Close, PreCode, PreCodeClose,
    Bold, BoldClose, Italic, ItalicClose, Strike, StrikeClose, Code, CodeClose;
}
