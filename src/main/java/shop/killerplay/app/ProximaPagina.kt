/*
 * Takes the same eight values in the same order as PaginaAnterior but forwards them to a
 * different static MainActivity method, returning whatever it returns.
 */
package shop.killerplay.app

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class ProximaPagina(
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
        return MainActivity.proximaPagina(pagina, busca, lista, activity, categoriaAtual, porPagina, tipo, larguraCard)
    }
}
