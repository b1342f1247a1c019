package com.ixrivan.dispatch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.Unit

// Shared composable lambda instances for the Upgrade screen.
internal object `ComposableSingletons$UpgradeKt` {
    /**
     * Created once when the object loads, so recompositions reuse this instance; its key differs
     * from lambda_2's.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1235579716, false, UpgradeLambda1) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Same RowScope shape as lambda_1, with its own key.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-305940849, false, UpgradeLambda2) as Function3<RowScope, Composer, Int, Unit>
}
