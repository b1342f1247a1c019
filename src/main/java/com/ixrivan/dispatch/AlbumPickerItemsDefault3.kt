package com.ixrivan.dispatch

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class AlbumPickerItemsDefault3(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan
{
    // Looks up the item at index and asks span for its width; an index outside items fails.
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(
            scope,
            items[index]
        )
}
