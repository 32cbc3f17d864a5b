package app.feature.chat

/**
 * The chat top bar's glyphs.
 */
internal enum class ChatGlyph {
    BACK,
    PHONE,
    VIDEO,
    MORE,
}
