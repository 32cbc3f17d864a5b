/*
 * Holds one terms section's title and body in Chinese and English.
 */
package app.feature.auth

internal data class TermsSection(
    val zhTitle: String,
    val enTitle: String,
    val zhBody: String,
    val enBody: String
)
