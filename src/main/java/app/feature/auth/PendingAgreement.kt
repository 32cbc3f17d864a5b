package app.feature.auth

/** Agreement and privacy versions awaiting acceptance. */
private data class PendingAgreement(
  val agreementVersion: String,
  val privacyVersion: String,
  val failureRoute: AdmissionRoute,
)
