package app.feature.auth

/** Agreement and privacy versions awaiting acceptance. */
internal data class PendingAgreement(
  val agreementVersion: String,
  val privacyVersion: String,
  val failureRoute: AdmissionRoute,
)
