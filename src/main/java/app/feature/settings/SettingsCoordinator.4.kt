package app.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.AdmissionRepository
import app.core.network.ApiResult
import app.core.network.UpdateCurrentProfileBody
import app.core.network.WalletSafetyRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Part 4 of 11 of the SettingsCoordinator view model. This part holds the
// save flow for the user's profile edit form and the loader for the profile photo list.
// Members used here but declared in other parts:
//   private suspend fun loadCurrentProfile(forEdit: Boolean)
//   private fun expireSession()
//   private fun isSessionFailure(failure: ApiResult.Failure): Boolean
//   private fun present(failure: ApiResult.Failure): PresentedError
//   private fun profileEditFailure(failure: ApiResult.Failure)
class SettingsCoordinator(application: Application) : AndroidViewModel(application) {
    private val repository: WalletSafetyRepository =
        App.from(application).container.walletSafetyRepository
    private val profileRepository: AdmissionRepository =
        App.from(application).container.admissionRepository
    private val mutableState = MutableStateFlow(SettingsCoordinatorUiState())

    private fun saveCurrentProfile() = viewModelScope.launch {
        // The form is read once here. Edits made during the upload or save are not sent.
        val edit = mutableState.value.profileEdit
        val nickname = edit.nickname.trim()
        val bio = edit.bio.trim()
        if (nickname.isEmpty()) {
            mutableState.update { it.copy(profileEdit = it.profileEdit.copy(errorText = "请填写昵称")) }
            return@launch
        }
        // Limits apply after trimming and use String.length (UTF-16 units). A 41-unit nickname or
        // a 61-unit bio is rejected.
        if (nickname.length > 40 || bio.length > 60) {
            mutableState.update { it.copy(profileEdit = it.profileEdit.copy(errorText = "昵称最多40个字符，个人简介最多60个字符")) }
            return@launch
        }
        // Saving is set only after validation passes, so a rejected form never stays in the saving
        // state.
        mutableState.update { it.copy(profileEdit = it.profileEdit.copy(saving = true, noticeText = null, errorText = null)) }
        var uploadedAvatarFileId: String? = null
        // The avatar upload runs before the profile update. If the upload fails, no update is
        // sent.
        if (edit.pendingAvatarJpeg != null) {
            when (val uploaded = profileRepository.uploadProfileAvatar(edit.pendingAvatarJpeg)) {
                is ApiResult.Failure -> { profileEditFailure(uploaded); return@launch }
                is ApiResult.Success -> uploadedAvatarFileId = uploaded.data.avatarFileId
            }
        }
        val body = UpdateCurrentProfileBody(
            profileVersion = edit.profileVersion,
            nickname = nickname,
            bio = bio,
            avatarFileId = uploadedAvatarFileId,
        )
        when (val result = profileRepository.updateCurrentProfile(body)) {
            is ApiResult.Failure -> profileEditFailure(result)
            is ApiResult.Success -> if (result.data.saved) {
                mutableState.update {
                    it.copy(
                        route = SettingsRoute.SETTINGS,
                        settings = it.settings.copy(notice = "资料已更新", accountChanged = true, errorText = null),
                    )
                }
                loadCurrentProfile(forEdit = false)
            } else mutableState.update {
                it.copy(profileEdit = it.profileEdit.copy(saving = false, noticeText = null, errorText = "这段资料暂时无法使用，原资料已保留。"))
            }
        }
    }

    private suspend fun loadProfilePhotos(openScreen: Boolean) {
        when (val photos = profileRepository.ownProfilePhotos()) {
            is ApiResult.Failure -> {
                if (isSessionFailure(photos)) {
                    expireSession()
                    return
                }
                // Errors reach the photo screen only when it is being opened. Background refreshes
                // fail silently.
                if (openScreen) mutableState.update {
                    it.copy(profilePhotos = it.profilePhotos.copy(loading = false, error = present(photos)))
                }
            }
            is ApiResult.Success -> {
                val activePhotos = ArrayList<ProfileDisplayPhotoUiItem>()
                // Sort by sortOrder so the list is in display order whatever order the server
                // returns.
                val photoSummaries = photos.data.photos.sortedBy { it.sortOrder }
                for (summary in photoSummaries) {
                    // Content is fetched one photo at a time. Any failure ends the whole load, so
                    // a partial list is never stored.
                    when (val content = profileRepository.ownProfilePhotoContent(summary.photoId)) {
                        is ApiResult.Failure -> {
                            // A session failure expires the session and returns without touching
                            // photo state, whether or not the screen is open.
                            if (isSessionFailure(content)) {
                                expireSession()
                                return
                            }
                            if (openScreen) mutableState.update {
                                it.copy(profilePhotos = it.profilePhotos.copy(loading = false, error = present(content)))
                            }
                            return
                        }
                        is ApiResult.Success -> activePhotos.add(
                            ProfileDisplayPhotoUiItem(
                                photoId = summary.photoId,
                                sortOrder = summary.sortOrder,
                                reviewStatus = summary.reviewStatus,
                                reviewReason = summary.reviewReason,
                                isCover = summary.isCover,
                                bitmap = content.data,
                            ),
                        )
                    }
                }
                mutableState.update {
                    it.copy(
                        profilePhotos = ProfileDisplayPhotosUiState(
                            activePhotos,
                            photos.data.maxPhotos,
                            false,
                            null,
                            null,
                        ),
                        settings = it.settings.copy(
                            activeProfilePhotoCount = photos.data.photos.size,
                            maxProfilePhotoCount = photos.data.maxPhotos,
                        ),
                    )
                }
            }
        }
    }

}
