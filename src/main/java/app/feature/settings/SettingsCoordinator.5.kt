package app.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.network.AdmissionRepository
import app.core.network.ApiResult
import app.core.network.RechargePackagesData
import app.core.network.WalletData
import app.core.network.WalletSafetyRepository
import app.feature.wallet.WalletUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds settings screen state in one StateFlow. Each action launches in viewModelScope, so it is
 * cancelled when the ViewModel is cleared.
 */
class SettingsCoordinator(application: Application) : AndroidViewModel(application) {
    private val repository = WalletSafetyRepository(application)
    private val profileRepository = AdmissionRepository(application)
    private val mutableState = MutableStateFlow(SettingsCoordinatorUiState())

    private fun uploadProfilePhoto(jpegBytes: ByteArray): Job =
        viewModelScope.launch {
            // Refuse the upload once the photo limit is reached.
            if (mutableState.value.profilePhotos.photos.size >= mutableState.value.profilePhotos.maxPhotos) {
                mutableState.update { it.copy(profilePhotos = it.profilePhotos.copy(error = "最多上传6张展示照片")) }
                return@launch
            }
            // Clear the previous message and error so an old outcome isn't shown while this
            // request runs.
            mutableState.update { it.copy(profilePhotos = it.profilePhotos.copy(busy = true, message = null, error = null)) }
            // The success payload is ignored. The photo list is fetched again so it reflects the
            // server after the change.
            when (val result = profileRepository.uploadOwnProfilePhoto(jpegBytes)) {
                is ApiResult.Failure -> profilePhotosFailure(result)
                is ApiResult.Success -> loadProfilePhotos(openScreen = true)
            }
        }

    private fun setProfilePhotoCover(photoId: Long): Job =
        viewModelScope.launch {
            mutableState.update { it.copy(profilePhotos = it.profilePhotos.copy(busy = true, message = null, error = null)) }
            when (val result = profileRepository.setOwnProfilePhotoCover(photoId)) {
                is ApiResult.Failure -> profilePhotosFailure(result)
                is ApiResult.Success -> loadProfilePhotos(openScreen = true)
            }
        }

    private fun deleteProfilePhoto(photoId: Long): Job =
        viewModelScope.launch {
            mutableState.update { it.copy(profilePhotos = it.profilePhotos.copy(busy = true, message = null, error = null)) }
            when (val result = profileRepository.deleteOwnProfilePhoto(photoId)) {
                is ApiResult.Failure -> profilePhotosFailure(result)
                is ApiResult.Success -> loadProfilePhotos(openScreen = true)
            }
        }

    private fun loadWallet(): Job =
        viewModelScope.launch {
            mutableState.update { it.copy(wallet = it.wallet.copy(pageLoading = true, error = null)) }
            // Both requests run before either result is checked.
            val walletResult = repository.wallet()
            val packageResult = repository.packages("alipay_app")
            // The wallet failure is checked first, so when both requests fail only that one is
            // reported.
            if (walletResult is ApiResult.Failure) return@launch walletFailure(walletResult)
            if (packageResult is ApiResult.Failure) return@launch walletFailure(packageResult)
            // These casts assume ApiResult has only Failure and Success variants.
            val wallet = (walletResult as ApiResult.Success<WalletData>).data
            val packages = (packageResult as ApiResult.Success<RechargePackagesData>).data
            // A fresh WalletUiState replaces the old one, so fields not passed here take their
            // defaults. The first package is preselected, or null when the list is empty.
            mutableState.update {
                it.copy(
                    wallet = WalletUiState(
                        wallet = wallet,
                        packages = packages.packages,
                        packageVersion = packages.packageVersion,
                        selectedPackageId = packages.packages.firstOrNull()?.packageId,
                        paymentNotice = packages.paymentNotice,
                        paymentMode = packages.paymentMode,
                    ),
                )
            }
        }

}
