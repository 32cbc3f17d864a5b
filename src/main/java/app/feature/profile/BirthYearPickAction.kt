/*
 * Zero-argument callback for one year in the picker that sends the year as a BirthYearChanged
 * action and then closes the picker.
 */
package app.feature.profile

import androidx.compose.runtime.MutableState

/** Set birth year and close picker */
internal class BirthYearPickAction(
    private val onProfileAction: (ProfileEditScreenAction) -> Unit,
    private val year: Int,
    private val showYearPicker: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        onProfileAction(ProfileEditScreenAction.BirthYearChanged(year.toString()))
        showYearPicker.value = false
    }
}
