/*
 * Renders a small, muted safety disclosure line and picks one of two fixed wordings from the
 * call's media type.
 */
package app.feature.call

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CallSafetyNotice(mediaType: String) {
    Text(
        text = if (mediaType == "video") {
            "\u901a\u8bdd\u8bed\u97f3\u8f6c\u5199\u53ca\u89c6\u9891\u62bd\u5e27\u7528\u4e8e\u5b89\u5168\u5ba1\u6838\uff1b\u4e3e\u62a5\u53ef\u89e6\u53d1\u5373\u65f6\u53d6\u8bc1\u5e76\u7ed3\u675f\u901a\u8bdd\u3002\u9ed8\u8ba4\u4e0d\u5f55\u5236\u5b8c\u6574\u539f\u59cb\u901a\u8bdd\uff0c\u8be6\u89c1\u9690\u79c1\u653f\u7b56\u3002"
        } else {
            "\u901a\u8bdd\u8bed\u97f3\u8f6c\u5199\u7528\u4e8e\u5b89\u5168\u5ba1\u6838\uff1b\u7eaf\u8bed\u97f3\u4e0d\u91c7\u96c6\u89c6\u9891\u622a\u56fe\u3002\u9ed8\u8ba4\u4e0d\u5f55\u5236\u5b8c\u6574\u539f\u59cb\u901a\u8bdd\uff0c\u8be6\u89c1\u9690\u79c1\u653f\u7b56\u3002"
        },
        modifier = Modifier.padding(top = 12.dp),
        color = Color(0xff78717f),
        fontSize = 11.sp,
        lineHeight = 16.sp,
    )
}
