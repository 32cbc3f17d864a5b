/*
 * Waits for the job if there is one; a null receiver returns at once.
 */
package app.feature.chat

import kotlinx.coroutines.Job

internal suspend fun Job?.joinEvidenceJob() {
    this?.join()
}
