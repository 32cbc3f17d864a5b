/*
 * Creates a recharge order for a package, sending version as packageVersion together with the
 * payment channel.
 */
package app.core.network

suspend fun WalletSafetyApi.createRechargeOrder(
    packageId: Long,
    version: String,
    channel: String
): ApiEnvelope<RechargeOrderData> =
    createOrder(CreateRechargeOrderBody(packageId = packageId, packageVersion = version, channel = channel))
