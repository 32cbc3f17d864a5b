package app.feature.male

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Shared composable lambda instances used by the available women screen. */
@Suppress("UNCHECKED_CAST")
public object AvailableWomenScreenItems {
    /** List header item showing the hero banner. */
    internal val heroItem: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -225237324,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            WomenHero()
        },
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /** List item shown while the whole list is loading. */
    internal val loadingItem: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1068097653,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            FullStateLoading()
        },
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /** Footer item marking the end of the list. */
    internal val endOfListItem: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1807437346,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            EndOfList()
        },
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /** Back arrow label of a text button. */
    internal val backLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -507833192,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = "‹",
                color = VeyaInk,
                fontSize = 24.sp,
                fontWeight = FontWeight.Normal,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>
}
