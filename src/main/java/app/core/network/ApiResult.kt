/*
 * Holds a call's outcome, either Success with data and request id, or Failure with error details.
 */
package app.core.network

sealed interface ApiResult<out T> {
    data class Success<T>(val data: T, val requestId: String) : ApiResult<T>
    /**
     * Because Failure is typed as ApiResult<Nothing> and T is declared out, one Failure value fits
     * any ApiResult type.
     */
    data class Failure(
        val errorCode: String,
        val message: String,
        val requestId: String? = null,
        val httpStatus: Int? = null,
        val retryable: Boolean,
    ) : ApiResult<Nothing>
}
