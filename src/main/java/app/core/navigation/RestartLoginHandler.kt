/*
 * A function-type wrapper that asks the admission view model to restart login when called.
 */
package app.core.navigation

import app.feature.auth.AdmissionViewModel

internal class RestartLoginHandler(
    private val admissionViewModel: AdmissionViewModel
) : () -> Unit {
    override fun invoke() {
        admissionViewModel.restartLogin()
    }
}
