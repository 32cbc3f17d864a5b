package app.core.navigation

import app.feature.auth.AdmissionViewModel
import app.feature.auth.RoleSelectionScreenAction

/** Forwards role-selection UI actions to AdmissionViewModel. */
internal class RoleSelectionActionRef(
    private val receiver: AdmissionViewModel,
) : Function1<RoleSelectionScreenAction, Unit> by receiver::onRoleAction
