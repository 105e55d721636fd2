/*
 * Test helpers: read and tap a screen by its texts, and wait for work done on plain threads,
 * which comes back through runOnUiThread only when the main looper is idled.
 */
package shop.killerplay.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

const val IPTV = "http://127.0.0.1:8089"
val registroIptv = File("stubs/estado/iptv.log")

fun View.arvore(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).arvore() } else emptyList()

// Empty fields show their hint.
fun Activity.textos(): String =
    window.decorView.arvore().filterIsInstance<TextView>().joinToString("\n") { it.text.ifEmpty { it.hint ?: "" } }

// Taps the first text that holds rotulo, or the card around it.
fun Activity.clicar(rotulo: String) {
    var alvo: View? = window.decorView.arvore().filterIsInstance<TextView>().firstOrNull { it.text.contains(rotulo) }
        ?: return fail("Sem '$rotulo' na tela:\n${textos()}")
    while (alvo != null && !alvo.hasOnClickListeners()) alvo = alvo.parent as? View
    alvo!!.performClick()
}

fun Activity.campo(dica: String): EditText =
    window.decorView.arvore().filterIsInstance<EditText>().first { it.hint.contains(dica) }

fun Activity.esperarTexto(texto: String) = esperar("'$texto' na tela") { textos().contains(texto) }

fun esperar(oque: String, condicao: () -> Boolean) {
    val limite = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < limite) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condicao()) return
        Thread.sleep(20)
    }
    fail("Esperou demais por $oque")
}

// Waits for the IPTV stand-in to log a GET of that stream path.
fun esperarStream(caminho: String) =
    esperar("GET $caminho") { registroIptv.exists() && registroIptv.readText().contains("GET $caminho\n") }
