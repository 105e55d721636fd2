/*
 * Listens for text edits in a catalogue filter field. Each change redraws the list through a
 * static MainActivity method with the layout, category holder, page size, type, card width and new
 * text, using an empty string for null text.
 */
package shop.killerplay.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class BuscaCatalogo internal constructor(
    internal val pagina: Ref.IntRef,
    internal val lista: LinearLayout,
    internal val activity: MainActivity,
    internal val categoriaAtual: Ref.ObjectRef<String>,
    internal val porPagina: Int,
    internal val tipo: String,
    internal val larguraCard: Int
) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Reset first so the draw call gets page 0; the holder is shared, so other code holding it
        // sees the reset too.
        pagina.element = 0
        MainActivity.desenhar(lista, activity, categoriaAtual, pagina, porPagina, tipo, larguraCard, s?.toString() ?: "")
    }
}
