/*
 * Captures a MainActivity, a string, a JSON array, an edit field, two layouts, a list, object and
 * int holders and two ints, and when run hands all eleven, in constructor order, to a static
 * MainActivity method.
 */
package shop.killerplay.app

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class `MainActivity$$ExternalSyntheticLambda42`(
    @JvmField val `f$0`: MainActivity,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: JSONArray,
    @JvmField val `f$3`: EditText,
    @JvmField val `f$4`: LinearLayout,
    @JvmField val `f$5`: List<*>,
    @JvmField val `f$6`: Ref.ObjectRef<*>,
    @JvmField val `f$7`: Ref.IntRef,
    @JvmField val `f$8`: LinearLayout,
    @JvmField val `f$9`: Int,
    @JvmField val `f$10`: Int
) : Runnable {

    override fun run() {
        MainActivity.`$r8$lambda$T7DTm6ddC2SZkJXRCzt9WvaYuBo`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`)
    }
}
