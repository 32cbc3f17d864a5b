package app.feature.wallet

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The Alipay SDK call blocks, so it runs on the IO dispatcher; yields the SDK's resultStatus code.
suspend fun runAlipayAppPay(
    activity: Activity,
    orderString: String,
): String? = withContext(Dispatchers.IO) {
    // The map lookup yields null when the SDK result has no resultStatus entry.
    PayTask(activity).payV2(orderString, true)["resultStatus"]
}

/**
 * Unwraps ContextWrapper layers to reach an Activity; a wrapper whose base is itself yields null
 * rather than recursing forever.
 */
fun Context.findActivity(): Activity? {
    return when (this) {
        is Activity -> this
        is ContextWrapper -> if (baseContext == this) null else baseContext.findActivity()
        else -> null
    }
}
