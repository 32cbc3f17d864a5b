package app.feature.auth

/**
 * Chooses between PrivacySection's zh and en title and body fields.
 */
private enum class PrivacyLanguage { ZH, EN }
