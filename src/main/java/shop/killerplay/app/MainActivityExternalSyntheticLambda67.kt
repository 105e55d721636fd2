/*
 * Takes the same eight values in the same order as the holder above but forwards them to a
 * different static MainActivity method, returning whatever it returns.
 */
package shop.killerplay.app

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class `MainActivity$$ExternalSyntheticLambda67`(
    @JvmField val `f$0`: Ref.IntRef,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: LinearLayout,
    @JvmField val `f$3`: MainActivity,
    @JvmField val `f$4`: Ref.ObjectRef<*>,
    @JvmField val `f$5`: Int,
    @JvmField val `f$6`: String,
    @JvmField val `f$7`: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        return MainActivity.`$r8$lambda$sT_q5rz3Zv8eqxAh2ghtpFjiCWY`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`)
    }
}
