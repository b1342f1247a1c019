/*
 * Draws one full-width header row for a named case and, on click, toggles that name in the shared
 * openCases state, first turning a null state into an explicit set of every listed case. The
 * trailing arrow follows caseOpen, which the caller passes in separately.
 */
package com.ixrivan.dispatch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.CaseRow(caseName: String, openCases: MutableState<Set<String>?>, caseOpen: Set<String>, cases: List<String>) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = remember(cases, caseName) {
            {
                // A null set means every case is open
                val cur = openCases.value ?: cases.toSet()
                // A toggle removes an open name or adds a closed one: from null with cases [A, B,
                // C], clicking B stores {A, C}.
                openCases.value = if (caseName in cur) cur - caseName else cur + caseName
            }
        }).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Mark(Icons.Filled.AccountTree, Color(0xFF0369A1))
        Spacer(Modifier.width(12.dp))
        // Weight 1f lets the name take the leftover width, which pushes the arrow to the row's
        // end.
        Text(caseName, fontSize = 16.sp, modifier = Modifier.weight(1f))
        // ExpandLess marks an open case and ExpandMore a closed one.
        Icon(if (caseName in caseOpen) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = Muted)
    }
}
