/*
 * Holds one shared set of composable lambda instances for the ModForge app UI. Each one is built
 * once by composableLambdaInstance from an integer group key, a tracked flag of false and a block
 * object named in backticks. The first access to the object runs every initializer in declaration
 * order. After that, all instances exist together and each field keeps the same reference for the
 * life of the process. Each field is cast to a composable function shape, either (Composer, Int)
 * or (scope, Composer, Int), so it can be handed to a content parameter of that shape. Because the
 * reference never changes, an equality check on such a parameter succeeds across recompositions.
 */
package live.matrixminds.modforge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The suppressions let the backtick object name and the generic casts below pass without warnings.
 * The casts are unchecked because type arguments are erased at run time. The ComposableLambda
 * returned by composableLambdaInstance implements the Function2 and Function3 interfaces, so the
 * cast succeeds whatever shape is written. The declared type is therefore the only place that
 * records which receiver and arity the block's body expects.
 */
@Suppress("ktlint:standard:function-naming", "UNCHECKED_CAST")
internal object `ComposableSingletons$ModForgeAppKt` {
  /**
   * The first argument is the group key the Composer uses to find this lambda's group in its slot
   * table. The second argument is false on every field, so the instance does not record the
   * recompose scopes that invoke it. That holds up because each field is a val whose block is set
   * at construction and never replaced afterwards.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-4816357,
      false, `ComposableSingletons$ModForgeAppKt$1`) as Function2<Composer, Int, Unit>

  /**
   * The RowScope receiver arrives as the first argument, so the block can use row-only modifiers
   * such as weight. The backtick suffix here is $20, not $2. The field number and the block suffix
   * are unrelated, so look a block up by the name written in its backticks.
   */
  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1959363591,
      false, `ComposableSingletons$ModForgeAppKt$20`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * From lambda_2 through lambda_9 the block suffix rises by 11 each time: $20, $31, $42 and so on
   * up to $97. The suffixes skipped between them are used by the later fields.
   */
  internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(189339134,
      false, `ComposableSingletons$ModForgeAppKt$31`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-876772698,
      false, `ComposableSingletons$ModForgeAppKt$42`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * A LazyItemScope receiver ties this block to a single item of a lazy list. Inside it, modifiers
   * that size the item against the list viewport, such as fillParentMaxWidth, are available.
   */
  internal val lambda_5: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(906272561, false, `ComposableSingletons$ModForgeAppKt$53`) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_6: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-809326030, false, `ComposableSingletons$ModForgeAppKt$64`) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-775832648,
      false, `ComposableSingletons$ModForgeAppKt$75`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1402839427,
      false, `ComposableSingletons$ModForgeAppKt$86`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1619284314,
      false, `ComposableSingletons$ModForgeAppKt$97`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_10 refers to suffix $2, dropping back to the low range. The next nine fields, lambda_11
   * through lambda_19, then use suffixes equal to their own numbers.
   */
  internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1493798315, false, `ComposableSingletons$ModForgeAppKt$2`) as Function2<Composer, Int, Unit>

  internal val lambda_11: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(755784204,
      false, `ComposableSingletons$ModForgeAppKt$11`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * A Function2 of Composer and Int is the run-time shape of a composable function with no
   * parameters. The Composer is what the body writes its groups into, and the Int carries change
   * flags from the caller. There is no scope receiver, so it fits a content slot that is not tied
   * to a row, column or list item.
   */
  internal val lambda_12: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-923435794, false, `ComposableSingletons$ModForgeAppKt$12`) as Function2<Composer, Int, Unit>

  internal val lambda_13: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-399149685, false, `ComposableSingletons$ModForgeAppKt$13`) as Function2<Composer, Int, Unit>

  internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(198345970,
      false, `ComposableSingletons$ModForgeAppKt$14`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_15: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(487165360,
      false, `ComposableSingletons$ModForgeAppKt$15`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1626760971, false, `ComposableSingletons$ModForgeAppKt$16`) as Function2<Composer, Int, Unit>

  internal val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(611507416,
      false, `ComposableSingletons$ModForgeAppKt$17`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(
      170278246, false, `ComposableSingletons$ModForgeAppKt$18`) as Function2<Composer, Int, Unit>

  internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-602729948,
      false, `ComposableSingletons$ModForgeAppKt$19`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * From here the suffix runs one above the field number, because $20 was already taken by
   * lambda_2. For example, lambda_20 refers to $21 and lambda_29 refers to $30.
   */
  internal val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-208769372,
      false, `ComposableSingletons$ModForgeAppKt$21`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(318143470,
      false, `ComposableSingletons$ModForgeAppKt$22`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_22: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1993094217,
      false, `ComposableSingletons$ModForgeAppKt$23`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_23: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(479693714,
      false, `ComposableSingletons$ModForgeAppKt$24`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_24: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(890304080,
      false, `ComposableSingletons$ModForgeAppKt$25`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_25: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2090318677, false, `ComposableSingletons$ModForgeAppKt$26`) as Function2<Composer, Int, Unit>

  internal val lambda_26: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-638548463, false, `ComposableSingletons$ModForgeAppKt$27`) as Function2<Composer, Int, Unit>

  internal val lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1914194992, false, `ComposableSingletons$ModForgeAppKt$28`) as Function2<Composer, Int, Unit>

  /**
   * lambda_28 again has a list-item receiver. Its body may use only what LazyItemScope offers,
   * because the item content that invokes it supplies that scope as its first argument.
   */
  internal val lambda_28: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -2074648220, false, `ComposableSingletons$ModForgeAppKt$29`) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_29: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(995087594, false,
      `ComposableSingletons$ModForgeAppKt$30`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The gap widens to two here, since $31 belongs to lambda_3. So lambda_30 refers to $32, and
   * lambda_39 later refers to $41.
   */
  internal val lambda_30: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(565429288,
      false, `ComposableSingletons$ModForgeAppKt$32`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_31: Function2<Composer, Int, Unit> =
      composableLambdaInstance(690585027, false, `ComposableSingletons$ModForgeAppKt$33`) as Function2<Composer, Int, Unit>

  internal val lambda_32: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1667917614, false, `ComposableSingletons$ModForgeAppKt$34`) as Function2<Composer, Int, Unit>

  internal val lambda_33: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1309100347, false, `ComposableSingletons$ModForgeAppKt$35`) as Function2<Composer, Int, Unit>

  internal val lambda_34: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -1990254500, false, `ComposableSingletons$ModForgeAppKt$36`) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_35: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-629505899,
      false, `ComposableSingletons$ModForgeAppKt$37`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_36: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(954015102,
      false, `ComposableSingletons$ModForgeAppKt$38`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_37 is the only field typed with a ColumnScope receiver. Its block can use column-only
   * modifiers, and it has to be passed where column content is expected.
   */
  internal val lambda_37: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-2008801347, false, `ComposableSingletons$ModForgeAppKt$39`) as Function3<ColumnScope, Composer, Int, Unit>

  internal val lambda_38: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      1639868746, false, `ComposableSingletons$ModForgeAppKt$40`) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_39: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1999427339,
      false, `ComposableSingletons$ModForgeAppKt$41`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Passing $42, which lambda_4 holds, raises the gap to three. So lambda_40 refers to $43, and
   * lambda_49 later refers to $52.
   */
  internal val lambda_40: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1151648050,
      false, `ComposableSingletons$ModForgeAppKt$43`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_41: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(218938183,
      false, `ComposableSingletons$ModForgeAppKt$44`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_42: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1493963864,
      false, `ComposableSingletons$ModForgeAppKt$45`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_43: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(283349257,
      false, `ComposableSingletons$ModForgeAppKt$46`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_44: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(129993995,
      false, `ComposableSingletons$ModForgeAppKt$47`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_45: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -480350842, false, `ComposableSingletons$ModForgeAppKt$48`) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_46: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1679260078,
      false, `ComposableSingletons$ModForgeAppKt$49`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_47: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-995299372,
      false, `ComposableSingletons$ModForgeAppKt$50`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * No field is lazy on its own. Reading any one field, lambda_1 for instance, runs the whole
   * object initializer, which creates this instance along with all the others. JVM class
   * initialization runs that initializer once, even when first access comes from several threads.
   */
  internal val lambda_48: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1534409703, false, `ComposableSingletons$ModForgeAppKt$51`) as Function2<Composer, Int, Unit>

  internal val lambda_49: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-325318168,
      false, `ComposableSingletons$ModForgeAppKt$52`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The gap becomes four after $53, held by lambda_5. So lambda_50 refers to $54, and the run
   * continues to lambda_59 referring to $63.
   */
  internal val lambda_50: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-41332630,
      false, `ComposableSingletons$ModForgeAppKt$54`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_51: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1478659375, false, `ComposableSingletons$ModForgeAppKt$55`) as Function2<Composer, Int, Unit>

  internal val lambda_52: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-526831504, false, `ComposableSingletons$ModForgeAppKt$56`) as Function2<Composer, Int, Unit>

  internal val lambda_53: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(412141665, false, `ComposableSingletons$ModForgeAppKt$57`) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * lambda_53 and lambda_54 are both list-item blocks but separate instances, each with its own
   * key and its own block object. Swapping one for the other changes what an item renders, not how
   * the list is structured.
   */
  internal val lambda_54: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-794610652, false, `ComposableSingletons$ModForgeAppKt$58`) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_55: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(835150498,
      false, `ComposableSingletons$ModForgeAppKt$59`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_56: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1813539289,
      false, `ComposableSingletons$ModForgeAppKt$60`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_57: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -1217705534, false, `ComposableSingletons$ModForgeAppKt$61`) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_58: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1039997491,
      false, `ComposableSingletons$ModForgeAppKt$62`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_59: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1535359921,
      false, `ComposableSingletons$ModForgeAppKt$63`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The gap becomes five after $64, which lambda_6 holds. So lambda_60 refers to $65, and
   * lambda_69 refers to $74.
   */
  internal val lambda_60: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1956517483,
      false, `ComposableSingletons$ModForgeAppKt$65`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_61: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-301506206,
      false, `ComposableSingletons$ModForgeAppKt$66`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_62: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-982458760, false, `ComposableSingletons$ModForgeAppKt$67`) as Function2<Composer, Int, Unit>

  internal val lambda_63: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(944471712,
      false, `ComposableSingletons$ModForgeAppKt$68`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_64: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1000523616,
      false, `ComposableSingletons$ModForgeAppKt$69`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_65: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1720083717,
      false, `ComposableSingletons$ModForgeAppKt$70`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_66: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1468436743,
      false, `ComposableSingletons$ModForgeAppKt$71`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_67: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1880677538,
      false, `ComposableSingletons$ModForgeAppKt$72`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_68: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-35737461,
      false, `ComposableSingletons$ModForgeAppKt$73`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_69: Function2<Composer, Int, Unit> =
      composableLambdaInstance(888675911, false, `ComposableSingletons$ModForgeAppKt$74`) as Function2<Composer, Int, Unit>

  /**
   * The gap becomes six after $75, held by lambda_7. So lambda_70 refers to $76, and lambda_79
   * refers to $85.
   */
  internal val lambda_70: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1227238460,
      false, `ComposableSingletons$ModForgeAppKt$76`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_71: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2109126867,
      false, `ComposableSingletons$ModForgeAppKt$77`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_72: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-957465743, false, `ComposableSingletons$ModForgeAppKt$78`) as Function2<Composer, Int, Unit>

  internal val lambda_73: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-700646770,
      false, `ComposableSingletons$ModForgeAppKt$79`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_74: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1035896759,
      false, `ComposableSingletons$ModForgeAppKt$80`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_75: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(487226482,
      false, `ComposableSingletons$ModForgeAppKt$81`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_76: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-562145519,
      false, `ComposableSingletons$ModForgeAppKt$82`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_77: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1267657526,
      false, `ComposableSingletons$ModForgeAppKt$83`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_78: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1696210450,
      false, `ComposableSingletons$ModForgeAppKt$84`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_79: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1224924747, false, `ComposableSingletons$ModForgeAppKt$85`) as Function2<Composer, Int, Unit>

  /**
   * The gap becomes seven after $86, held by lambda_8. So lambda_80 refers to $87, and lambda_89
   * refers to $96.
   */
  internal val lambda_80: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1176781257, false, `ComposableSingletons$ModForgeAppKt$87`) as Function2<Composer, Int, Unit>

  internal val lambda_81: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1496234317,
      false, `ComposableSingletons$ModForgeAppKt$88`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_82: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1688853342,
      false, `ComposableSingletons$ModForgeAppKt$89`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_83: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2030734879, false, `ComposableSingletons$ModForgeAppKt$90`) as Function2<Composer, Int, Unit>

  internal val lambda_84: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1979351576, false, `ComposableSingletons$ModForgeAppKt$91`) as Function2<Composer, Int, Unit>

  internal val lambda_85: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1349359452,
      false, `ComposableSingletons$ModForgeAppKt$92`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_86: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(460080909,
      false, `ComposableSingletons$ModForgeAppKt$93`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_87: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1573855412, false, `ComposableSingletons$ModForgeAppKt$94`) as Function2<Composer, Int, Unit>

  internal val lambda_88: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1407759477,
      false, `ComposableSingletons$ModForgeAppKt$95`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_89: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-767522208,
      false, `ComposableSingletons$ModForgeAppKt$96`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The gap becomes eight after $97, held by lambda_9. So lambda_90 refers to $98, and the run
   * ends with lambda_99.
   */
  internal val lambda_90: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-268965406,
      false, `ComposableSingletons$ModForgeAppKt$98`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_91: Function2<Composer, Int, Unit> =
      composableLambdaInstance(2111218983, false, `ComposableSingletons$ModForgeAppKt$99`) as Function2<Composer, Int, Unit>

  internal val lambda_92: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1934469912, false, `ComposableSingletons$ModForgeAppKt$100`) as Function2<Composer, Int, Unit>

  internal val lambda_93: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(226020980,
      false, `ComposableSingletons$ModForgeAppKt$101`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_94: Function2<Composer, Int, Unit> =
      composableLambdaInstance(613980151, false, `ComposableSingletons$ModForgeAppKt$102`) as Function2<Composer, Int, Unit>

  internal val lambda_95: Function2<Composer, Int, Unit> =
      composableLambdaInstance(2098253614, false, `ComposableSingletons$ModForgeAppKt$103`) as Function2<Composer, Int, Unit>

  internal val lambda_96: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(277742010,
      false, `ComposableSingletons$ModForgeAppKt$104`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_97: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-375563997,
      false, `ComposableSingletons$ModForgeAppKt$105`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_98: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1041784970,
      false, `ComposableSingletons$ModForgeAppKt$106`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_99 refers to $107, the highest suffix any field uses.
   */
  internal val lambda_99: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1483710712,
      false, `ComposableSingletons$ModForgeAppKt$107`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_100 through lambda_107 use suffixes $3 to $10, which no earlier field takes. With
   * these, suffixes $1 to $107 each appear exactly once across the 107 fields. When adding or
   * renaming a field, keep that one-to-one mapping so no block is shared or left without a field.
   */
  internal val lambda_100: Function2<Composer, Int, Unit> = composableLambdaInstance(1370255677, false,
      `ComposableSingletons$ModForgeAppKt$3`) as Function2<Composer, Int, Unit>

  internal val lambda_101: Function2<Composer, Int, Unit> = composableLambdaInstance(485519870, false,
      `ComposableSingletons$ModForgeAppKt$4`) as Function2<Composer, Int, Unit>

  internal val lambda_102: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1487102204,
      false, `ComposableSingletons$ModForgeAppKt$5`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_103: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1860827206,
      false, `ComposableSingletons$ModForgeAppKt$6`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_104: Function2<Composer, Int, Unit> = composableLambdaInstance(-229413867, false,
      `ComposableSingletons$ModForgeAppKt$7`) as Function2<Composer, Int, Unit>

  internal val lambda_105: Function2<Composer, Int, Unit> = composableLambdaInstance(-254214428, false,
      `ComposableSingletons$ModForgeAppKt$8`) as Function2<Composer, Int, Unit>

  internal val lambda_106: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1153272527,
      false, `ComposableSingletons$ModForgeAppKt$9`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_107 refers to $10 and is the last field declared, so its instance is created last when
   * the object initializes. The object has no other members: every instance it offers is one of
   * the vals above.
   */
  internal val lambda_107: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1445293949,
      false, `ComposableSingletons$ModForgeAppKt$10`) as Function3<RowScope, Composer, Int, Unit>
}
