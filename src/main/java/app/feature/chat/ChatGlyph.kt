package app.feature.chat

/**
 * Private to this file, so adding or removing an entry affects no other file.
 */
private enum class ChatGlyph {
    BACK,
    PHONE,
    VIDEO,
    MORE,
}
