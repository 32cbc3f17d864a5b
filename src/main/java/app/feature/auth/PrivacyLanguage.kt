/*
 * Two language choices, ZH and EN, for privacy text.
 */
package app.feature.auth

internal enum class PrivacyLanguage { ZH, EN }
