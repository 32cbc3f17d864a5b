package app.core.network

import app.TestHost
import app.TestHost.backend
import app.TestHost.until
import app.feature.auth.AdmissionRoute
import app.feature.auth.AdmissionViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    private val app = TestHost.boot()
    private val store = SecureTokenStore(app)
    private val repository = AdmissionRepository(ApiClient.create(app, store))

    /** Signs a new user in through the repository and keeps the session as the app does. */
    private fun signIn(): String = runBlocking {
        val mobile = TestHost.newMobile()
        val sms = (repository.requestSms(mobile) as ApiResult.Success).data
        // The code comes from the backend's record of the last SMS sent to this number, and the
        // resulting tokens are then saved into the shared store by hand.
        val login = (repository.verifySms(sms.smsRequestId, mobile, backend.lastSmsCode(mobile)!!, true) as ApiResult.Success).data
        store.save(SessionTokens(login.accessToken, login.refreshToken))
        mobile
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedOnceAndTheRequestReplayed() = runBlocking {
        signIn()
        val before = store.currentAccessToken()
        // Every access token is invalidated on the backend, so the next call only succeeds after a
        // refresh and a replay. The stored token changing shows that the new one was saved.
        backend.expireAccessTokens()
        val access = repository.accountAccess()
        assertTrue(access is ApiResult.Success)
        assertNotEquals(before, store.currentAccessToken())
        // A new user with no role yet is routed to role selection.
        assertEquals("role_selection", (access as ApiResult.Success).data.nextRoute)
    }

    @Test
    fun aRevokedSessionFailsWithItsCodeAndTheNextLaunchGoesToLogin() {
        val mobile = signIn()
        // Revokes all of this user's refresh tokens while holding the backend's lock, as the other
        // helpers do when they change its state.
        synchronized(backend) { backend.refreshTokens.values.filter { it.user.mobile == mobile }.forEach { it.revoked = true } }
        val failure = runBlocking { repository.accountAccess() } as ApiResult.Failure
        assertEquals("SESSION_REVOKED", failure.errorCode)
        assertEquals(401, failure.httpStatus)
        assertFalse(failure.retryable)
        // With the current agreement accepted, the launch restores the session, which now fails.
        runBlocking { store.saveAcceptedAgreementVersion(backend.agreementVersion) }
        val vm = AdmissionViewModel(app)
        until("login", { vm.uiState.value }) { vm.uiState.value.route == AdmissionRoute.LOGIN }
        // The failed restore removes the stored session.
        assertNull(runBlocking { store.read() })
    }

    @Test
    fun aRepeatedSmsRequestIsRateLimitedAndRetryable() = runBlocking {
        val mobile = TestHost.newMobile()
        // The second request for the same number comes straight after the first, which triggers
        // the rate limit.
        assertTrue(repository.requestSms(mobile) is ApiResult.Success)
        val again = repository.requestSms(mobile) as ApiResult.Failure
        assertEquals("RATE_LIMITED", again.errorCode)
        assertTrue(again.retryable)
        // Generated numbers have 11 digits (starting at 13,800,000,001), but this one has 7, so it
        // is rejected as malformed and a retry cannot help.
        val malformed = repository.requestSms("1380000") as ApiResult.Failure
        assertEquals("INVALID_MOBILE", malformed.errorCode)
        assertFalse(malformed.retryable)
    }
}
