/*
 * Renders one year from items as a centered 48dp clickable row. A tap sends BirthYearChanged and
 * closes the picker via showYearPicker, and the row equal to draft.birthYear shows bold in
 * VeyaViolet.
 */
package app.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ProfileEditYearItem(
    index: Int,
    items: List<Int>,
    onProfileAction: (ProfileEditScreenAction) -> Unit,
    showYearPicker: MutableState<Boolean>,
    draft: ProfileDraft,
) {
    // index must be within items; out of range throws IndexOutOfBoundsException.
    val year = items[index]
    Row(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clickable(
                onClick = remember(onProfileAction, year) {
                    {
                        // The year is sent as text, e.g. 1990 becomes "1990", to match the String
                        // birthYear compared below.
                        onProfileAction(ProfileEditScreenAction.BirthYearChanged("$year"))
                        showYearPicker.value = false
                    }
                },
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection is found by string equality, so a birthYear with extra spaces or leading zeros
        // highlights no row.
        Text(
            "$year 年",
            color = if (draft.birthYear == "$year") VeyaViolet else VeyaInk,
            fontWeight = if (draft.birthYear == "$year") FontWeight.Bold else FontWeight.Normal,
        )
    }
}
