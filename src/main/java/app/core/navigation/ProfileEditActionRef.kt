package app.core.navigation

import app.feature.auth.AdmissionViewModel
import app.feature.profile.ProfileEditScreenAction

/** Forwards profile edit UI actions to AdmissionViewModel. */
internal class ProfileEditActionRef(
    private val receiver: AdmissionViewModel,
) : Function1<ProfileEditScreenAction, Unit> by receiver::onProfileAction
