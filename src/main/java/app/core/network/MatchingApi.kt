/*
 * Declares Retrofit suspend endpoints under api/v1 for wallet reads, presence toggling and
 * heartbeats, match offers, browsing women's profiles and photos, and creating, polling and
 * cancelling match requests. Most calls return an ApiEnvelope wrapping a typed payload, while the
 * two photo calls return a raw OkHttp ResponseBody.
 */
package app.core.network

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

internal interface MatchingApi {
    @GET("api/v1/wallet")
    suspend fun wallet(): ApiEnvelope<WalletSummaryData>

    @GET("api/v1/presence")
    suspend fun presence(): ApiEnvelope<PresenceData>

    @GET("api/v1/match-offers/current")
    suspend fun currentMatchOffer(): ApiEnvelope<CurrentMatchOfferData>

    /**
     * Unlike enablePresence, which posts no body, setting availability uses PUT with a
     * PresenceVersionBody.
     */
    @PUT("api/v1/presence/available")
    suspend fun setPresenceAvailable(
        @Body body: PresenceVersionBody,
    ): ApiEnvelope<PresenceMutationData>

    @POST("api/v1/presence/disable")
    suspend fun disablePresence(
        @Body body: DisablePresenceBody,
    ): ApiEnvelope<DisablePresenceData>

    @POST("api/v1/match-offers/{offerId}/respond")
    suspend fun respondMatchOffer(
        @Path("offerId") offerId: Long,
        @Body body: RespondMatchOfferBody,
    ): ApiEnvelope<ResolveMatchOfferData>

    @POST("api/v1/presence/enable")
    suspend fun enablePresence(): ApiEnvelope<EnablePresenceData>

    /**
     * cursor defaults to null, which Retrofit leaves out of the query string, so a call with no
     * arguments sends only page_size=20.
     */
    @GET("api/v1/women/available")
    suspend fun availableWomen(
        @Query("cursor") cursor: String? = null,
        @Query("page_size") pageSize: Int = 20,
    ): ApiEnvelope<AvailableWomenData>

    /**
     * listVersion is required here and in both photo calls, so profile and photo requests all
     * carry a list version string.
     */
    @GET("api/v1/women/{femaleId}")
    suspend fun femaleProfile(
        @Path("femaleId") femaleId: Long,
        @Query("list_version") listVersion: String,
    ): ApiEnvelope<FemaleProfileData>

    /**
     * Returns the raw body rather than an envelope; the caller must read and close it to release
     * the connection.
     */
    @GET("api/v1/women/{femaleId}/cover-photo/{photoId}")
    suspend fun femaleCoverPhoto(
        @Path("femaleId") femaleId: Long,
        @Path("photoId") photoId: Long,
        @Query("list_version") listVersion: String,
    ): ResponseBody

    @GET("api/v1/women/{femaleId}/photos/{photoId}")
    suspend fun femaleProfilePhoto(
        @Path("femaleId") femaleId: Long,
        @Path("photoId") photoId: Long,
        @Query("list_version") listVersion: String,
    ): ResponseBody

    @POST("api/v1/presence/heartbeat")
    suspend fun heartbeat(
        @Body body: PresenceHeartbeatBody,
    ): ApiEnvelope<PresenceHeartbeatData>

    @POST("api/v1/matches/random")
    suspend fun createRandomMatch(): ApiEnvelope<MatchingRequestData>

    @POST("api/v1/matches/direct")
    suspend fun createDirectMatch(
        @Body body: CreateDirectMatchBody,
    ): ApiEnvelope<MatchingRequestData>

    @GET("api/v1/matches/{requestId}")
    suspend fun matchingRequest(
        @Path("requestId") requestId: Long,
    ): ApiEnvelope<MatchingRequestData>

    @POST("api/v1/matches/{requestId}/cancel")
    suspend fun cancelMatchingRequest(
        @Path("requestId") requestId: Long,
    ): ApiEnvelope<MatchingRequestData>
}
