/*
 * Captures an int holder, a string, a layout, the MainActivity, an object holder, an int, a string
 * and an int, and invoke passes all eight in that order to a static MainActivity method.
 */
package shop.killerplay.app

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class PaginaAnterior(
    @JvmField val pagina: Ref.IntRef,
    @JvmField val busca: String,
    @JvmField val lista: LinearLayout,
    @JvmField val activity: MainActivity,
    @JvmField val categoriaAtual: Ref.ObjectRef<String>,
    @JvmField val porPagina: Int,
    @JvmField val tipo: String,
    @JvmField val larguraCard: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        return MainActivity.paginaAnterior(pagina, busca, lista, activity, categoriaAtual, porPagina, tipo, larguraCard)
    }
}
