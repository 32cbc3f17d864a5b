/*
 * Result of prepareJoin, reporting UI readiness and provider connection separately.
 */
package app.feature.call

data class ManagedCallJoinState(
    val callId: Long,
    val uiPrepared: Boolean,
    val providerConnected: Boolean,
    val providerMode: String
)
