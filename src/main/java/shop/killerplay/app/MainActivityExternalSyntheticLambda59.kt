/*
 * Captures eleven values with the object and int holders first and the MainActivity seventh;
 * invoke passes them to a static MainActivity method in exactly this order and returns its result.
 */
package shop.killerplay.app

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class `MainActivity$$ExternalSyntheticLambda59`(
    @JvmField val `f$0`: Ref.ObjectRef<*>,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: Ref.IntRef,
    @JvmField val `f$3`: EditText,
    @JvmField val `f$4`: LinearLayout,
    @JvmField val `f$5`: List<*>,
    @JvmField val `f$6`: MainActivity,
    @JvmField val `f$7`: LinearLayout,
    @JvmField val `f$8`: Int,
    @JvmField val `f$9`: String,
    @JvmField val `f$10`: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        return MainActivity.`$r8$lambda$et6_fpj5cVBS0YtMKA_Q1FfQS5o`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`)
    }
}
