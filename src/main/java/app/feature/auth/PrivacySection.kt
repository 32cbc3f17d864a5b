package app.feature.auth

/** A privacy section: Chinese + English heading and body. */
internal data class PrivacySection(
  val zhTitle: String,
  val enTitle: String,
  val zhBody: String,
  val enBody: String,
)
