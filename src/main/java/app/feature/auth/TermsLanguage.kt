package app.feature.auth

/**
 * Private, so only code in this file can use it.
 */
internal enum class TermsLanguage { ZH, EN }
