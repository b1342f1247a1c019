package com.ixrivan.dispatch

import androidx.compose.runtime.Composer
import org.json.JSONObject

/**
 * Holds the captured arguments so pagesLambda13 can run later, given only the Composer and changed
 * flags supplied at call time.
 */
class PagesExternalSyntheticLambda13(
    val api: Api,
    val json: JSONObject,
    val index: Int,
    val name: String,
    val flag: Boolean,
    val block0: () -> Any?,
    val block1: () -> Any?,
    val block2: () -> Any?,
    val block3: (Any?) -> Any?,
    val value: Int
) : (Composer, Int) -> Any?
{
    override fun invoke(p1: Composer, p2: Int): Any = pagesLambda13(
        api = this.api,
        json = this.json,
        index = this.index,
        name = this.name,
        flag = this.flag,
        block0 = this.block0,
        block1 = this.block1,
        block2 = this.block2,
        block3 = this.block3,
        value = this.value,
        composer = p1,
        changed = p2
    )
}
