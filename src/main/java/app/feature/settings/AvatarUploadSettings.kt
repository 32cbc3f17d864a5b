package app.feature.settings

import com.pelraro.aisocial.BuildConfig

/** Avatars are stored through the backend, so storage is configured once its base URL is set. */
internal object NetworkConfig {
    val ossConfigured: Boolean get() = BuildConfig.API_BASE_URL.isNotBlank()
}

/** Coarse size classes for logging an avatar's size without its bytes. */
internal object AvatarAssetLimits {
    fun sizeBucket(bytes: Int): String = when {
        bytes < 100 * 1024 -> "<100KB"
        bytes < 512 * 1024 -> "100-512KB"
        bytes < 1024 * 1024 -> "512KB-1MB"
        else -> ">=1MB"
    }
}
