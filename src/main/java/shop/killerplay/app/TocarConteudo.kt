/*
 * Holds a MainActivity and four strings and, when invoked, passes them in order to a static
 * MainActivity method and returns its result.
 */
package shop.killerplay.app

class TocarConteudo(
    @JvmField val activity: MainActivity,
    @JvmField val caminho: String,
    @JvmField val id: String,
    @JvmField val ext: String,
    @JvmField val nome: String
) : Function0<Any?> {

    override fun invoke(): Any? {
        return MainActivity.tocarConteudo(activity, caminho, id, ext, nome)
    }
}
