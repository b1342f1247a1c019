/*
 * Draws one collapsible group header in a contacts lazy list and flips that group's open state on
 * tap. The click lambda edits the shared openGroups set, which the caller owns. The chevron
 * instead reads groupOpen, so the caller must pass a set derived from that same state for the row
 * to reflect the toggle.
 */
package com.ixrivan.dispatch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Groups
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

import org.json.JSONObject

@Composable
internal fun LazyItemScope.ContactsGroupItem(
    groups: List<JSONObject>,
    gid: Int,
    openGroups: MutableState<Set<Int>?>,
    groupOpen: Set<Int>,
    g: JSONObject,
    people: List<JSONObject>,
) {
    // A null state means every group is open; toggling starts from the full id set.
    val openGroup = remember(groups, gid) {
        {
            // With group ids 1, 2 and 3 and a null state, tapping group 2 gives {1, 3}, which
            // collapses only that group.
            val current = openGroups.value ?: groups.map { it.optInt("id") }.toSet()
            openGroups.value = if (current.contains(gid)) current - gid else current + gid
        }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = openGroup)
            .padding(start = 28.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Mark(Icons.Filled.Groups, Color(0xFF0F766E))
        Spacer(Modifier.width(12.dp))
        // Weight lets the text column take the leftover width, pushing the chevron to the row's
        // end.
        Column(Modifier.weight(1f)) {
            Text(g.optString("name"), fontSize = 15.sp)
            // The member count comes from the people list passed in, not from the group object.
            Text("${people.size} 人", color = Muted, fontSize = 12.sp)
        }
        Icon(if (gid in groupOpen) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = Muted)
    }
}
