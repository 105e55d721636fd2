/*
 * Captures eleven values with the object and int holders first and the MainActivity seventh;
 * invoke passes them to a static MainActivity method in exactly this order and returns its result.
 */
package shop.killerplay.app

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class EscolherCategoria(
    @JvmField val categoriaAtual: Ref.ObjectRef<String>,
    @JvmField val id: String,
    @JvmField val pagina: Ref.IntRef,
    @JvmField val busca: EditText,
    @JvmField val chips: LinearLayout,
    @JvmField val categorias: List<JSONObject>,
    @JvmField val activity: MainActivity,
    @JvmField val lista: LinearLayout,
    @JvmField val porPagina: Int,
    @JvmField val tipo: String,
    @JvmField val larguraCard: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        return MainActivity.escolherCategoria(categoriaAtual, id, pagina, busca, chips, categorias, activity, lista, porPagina, tipo, larguraCard)
    }
}
