/*
 * Two language choices, ZH and EN, visible only inside this module.
 */
package app.feature.auth

internal enum class TermsLanguage { ZH, EN }
