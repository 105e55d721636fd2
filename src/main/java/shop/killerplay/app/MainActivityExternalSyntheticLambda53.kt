/*
 * Binds a MainActivity, two JSON objects, a string, a list and an int, and on invoke forwards them
 * in order to a static MainActivity method.
 */
package shop.killerplay.app

import org.json.JSONObject

class `MainActivity$$ExternalSyntheticLambda53`(
    @JvmField val `f$0`: MainActivity,
    @JvmField val `f$1`: JSONObject,
    @JvmField val `f$2`: JSONObject,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: List<*>,
    @JvmField val `f$5`: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        return MainActivity.`$r8$lambda$k4Q2pGyJZeUGNkx1jEkt4f4Jwuo`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`)
    }
}
