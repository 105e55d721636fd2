/*
 * Starts the app as its host does: the activity that the launcher intent resolves to, under
 * Robolectric, then prints what the screen shows. The README's start command runs it; the test
 * run leaves it out (its name is no test's).
 */
package shop.killerplay.app

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun iniciar() {
        val app = RuntimeEnvironment.getApplication()
        val lancador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(lancador.component!!.className) as Class<Activity>
        val tela = Robolectric.buildActivity(classe, lancador).setup().get()
        // Gives the update check a moment to answer.
        runCatching { esperar("a atualização") { ShadowAlertDialog.getLatestAlertDialog() != null } }
        println("== ${classe.simpleName}\n${tela.textos()}")
        ShadowAlertDialog.getLatestAlertDialog()?.let {
            val janela = org.robolectric.Shadows.shadowOf(it)
            println("== diálogo: ${janela.title}\n${janela.message}")
        }
    }
}
