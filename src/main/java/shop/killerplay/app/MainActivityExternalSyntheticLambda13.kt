/*
 * Holds a MainActivity and four strings and, when invoked, passes them in order to a static
 * MainActivity method and returns its result.
 */
package shop.killerplay.app

class `MainActivity$$ExternalSyntheticLambda13`(
    @JvmField val `f$0`: MainActivity,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: String
) : Function0<Any?> {

    override fun invoke(): Any? {
        return MainActivity.`$r8$lambda$L3bClfWxW5k7QRKh2_uzYDm1IQw`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`)
    }
}
