package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas used by the profile screen.
internal object `ComposableSingletons$PerfilScreenKt` {
  /**
   * Each key is an Int that names this lambda's group in composition. The keys here are all
   * distinct. Changing one makes the runtime treat the content as a new group and drop state
   * remembered inside it. The false flag leaves the instance untracked, so one shared instance
   * serves every call.
   */
  internal var `lambda-1`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -834922058, false, `ComposableSingletons$PerfilScreenKt$1`.INSTANCE
  ) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Field numbers do not follow the class suffixes. lambda-2 wraps $12, so match a field by the
   * class it names, not by its number.
   */
  internal var `lambda-2`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -305961223, false, `ComposableSingletons$PerfilScreenKt$12`.INSTANCE
  ) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Function2 slots take only the Composer and the Int change flags, with no scope receiver.
   * Function3 slots put the RowScope receiver first, so the cast fixes which invoke arity callers
   * use.
   */
  internal var `lambda-3`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      163898242, false, `ComposableSingletons$PerfilScreenKt$16`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal var `lambda-4`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -370201340, false, `ComposableSingletons$PerfilScreenKt$17`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal var `lambda-5`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -578363605, false, `ComposableSingletons$PerfilScreenKt$18`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal var `lambda-6`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1548013613, false, `ComposableSingletons$PerfilScreenKt$19`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal var `lambda-7`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1082941260, false, `ComposableSingletons$PerfilScreenKt$20`.INSTANCE
  ) as Function3<RowScope, Composer, Int, Unit>

  internal var `lambda-8`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      389996412, false, `ComposableSingletons$PerfilScreenKt$21`.INSTANCE
  ) as Function3<RowScope, Composer, Int, Unit>

  internal var `lambda-9`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1819958147, false, `ComposableSingletons$PerfilScreenKt$22`.INSTANCE
  ) as Function3<RowScope, Composer, Int, Unit>

  /**
   * From here to lambda-19, lambda-N wraps $(N-8) in order, so $2 through $11. lambda-20 to
   * lambda-22 then wrap $13 to $15.
   */
  internal var `lambda-10`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      679350208, false, `ComposableSingletons$PerfilScreenKt$2`.INSTANCE
  ) as Function3<RowScope, Composer, Int, Unit>

  internal var `lambda-11`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -104125564, false, `ComposableSingletons$PerfilScreenKt$3`.INSTANCE
  ) as Function3<RowScope, Composer, Int, Unit>

  internal var `lambda-12`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -2056675518, false, `ComposableSingletons$PerfilScreenKt$4`.INSTANCE
  ) as Function3<RowScope, Composer, Int, Unit>

  internal var `lambda-13`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1807367139, false, `ComposableSingletons$PerfilScreenKt$5`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal var `lambda-14`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -636158468, false, `ComposableSingletons$PerfilScreenKt$6`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal var `lambda-15`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      2108290373, false, `ComposableSingletons$PerfilScreenKt$7`.INSTANCE
  ) as Function3<RowScope, Composer, Int, Unit>

  internal var `lambda-16`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      405048798, false, `ComposableSingletons$PerfilScreenKt$8`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal var `lambda-17`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1576257469, false, `ComposableSingletons$PerfilScreenKt$9`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal var `lambda-18`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1317778902, false, `ComposableSingletons$PerfilScreenKt$10`.INSTANCE
  ) as Function3<RowScope, Composer, Int, Unit>

  internal var `lambda-19`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -336824088, false, `ComposableSingletons$PerfilScreenKt$11`.INSTANCE
  ) as Function3<RowScope, Composer, Int, Unit>

  internal var `lambda-20`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      441037123, false, `ComposableSingletons$PerfilScreenKt$13`.INSTANCE
  ) as Function2<Composer, Int, Unit>

  internal var `lambda-21`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1101214716, false, `ComposableSingletons$PerfilScreenKt$14`.INSTANCE
  ) as Function3<RowScope, Composer, Int, Unit>

  internal var `lambda-22`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      718345529, false, `ComposableSingletons$PerfilScreenKt$15`.INSTANCE
  ) as Function2<Composer, Int, Unit>
}
