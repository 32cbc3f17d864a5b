package app.feature.male

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp

/** Shared composable lambda instances used by the female profile screen. */
@Suppress("UNCHECKED_CAST")
public object FemaleProfileScreenLabels {
    /** Back arrow label of a text button. */
    internal val backLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 595270294,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = "‹",
                color = ProfileInk,
                fontSize = 31.sp,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>
}
