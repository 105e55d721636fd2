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
import org.json.JSONObject

class CatalogoCarregado(
    @JvmField val activity: MainActivity,
    @JvmField val tipo: String,
    @JvmField val itens: JSONArray,
    @JvmField val busca: EditText,
    @JvmField val chips: LinearLayout,
    @JvmField val categorias: List<JSONObject>,
    @JvmField val categoriaAtual: Ref.ObjectRef<String>,
    @JvmField val pagina: Ref.IntRef,
    @JvmField val lista: LinearLayout,
    @JvmField val porPagina: Int,
    @JvmField val larguraCard: Int
) : Runnable {

    override fun run() {
        MainActivity.catalogoCarregado(activity, tipo, itens, busca, chips, categorias, categoriaAtual, pagina, lista, porPagina, larguraCard)
    }
}
