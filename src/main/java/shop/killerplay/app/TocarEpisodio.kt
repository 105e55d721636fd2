/*
 * Binds a MainActivity, two JSON objects, a string, a list and an int, and on invoke forwards them
 * in order to a static MainActivity method.
 */
package shop.killerplay.app

import org.json.JSONObject

class TocarEpisodio(
    @JvmField val activity: MainActivity,
    @JvmField val episodio: JSONObject,
    @JvmField val serie: JSONObject,
    @JvmField val temporada: String,
    @JvmField val episodios: List<JSONObject>,
    @JvmField val posicao: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        return MainActivity.tocarEpisodio(activity, episodio, serie, temporada, episodios, posicao)
    }
}
