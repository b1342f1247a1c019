/*
 * Holds a fixed set of values and exposes them as a (Composer, Int) function, so a caller that has
 * only a composer and change flags can run pagesLambda13 with all of them.
 */
package com.ixrivan.dispatch

import androidx.compose.runtime.Composer
import org.json.JSONObject

class PagesExternalSyntheticLambda13(
    val api: Api,
    val snap: JSONObject,
    val id: Int,
    val name: String,
    val custom: Boolean,
    val onBack: () -> Any?,
    val onChat: () -> Any?,
    val onBoard: () -> Any?,
    val onCall: (Any?) -> Any?,
    val value: Int
) : (Composer, Int) -> Any?
{
    /**
     * Forwards every stored field unchanged, plus composer and changed, and returns what
     * pagesLambda13 returns.
     */
    override fun invoke(composer: Composer, changed: Int): Any = pagesLambda13(
        api = api,
        snap = snap,
        id = id,
        name = name,
        custom = custom,
        onBack = onBack,
        onChat = onChat,
        onBoard = onBoard,
        onCall = onCall,
        value = value,
        composer = composer,
        changed = changed
    )
}
