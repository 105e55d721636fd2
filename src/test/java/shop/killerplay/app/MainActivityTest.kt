/*
 * These Robolectric tests drive MainActivity through its screens: login, menu, catalogue paging,
 * categories and search, season order, episode and movie playback, the full-screen dialog, the
 * update dialog and the Cast options. Most tests sign in with entrar, move on with clicar and
 * check what is shown through textos and esperarTexto. The expected counts, names and stream paths
 * come from the catalogue the IPTV server answers with. Playback is checked by the stream path
 * requested rather than by the picture.
 */
package shop.killerplay.app

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import androidx.media3.ui.PlayerView
import com.google.android.gms.cast.framework.ModuleUnavailableException
import com.google.android.gms.cast.framework.OptionsProvider
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup takes the activity through creation and resume, so the login screen and the update
     * check have already started.
     */
    private fun abrir() = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()

    /**
     * The default account is the one loginAceitoAbreOMenuESairVolta expects the server to accept.
     */
    private fun entrar(usuario: String = "cliente", senha: String = "cliente123", servidor: String = IPTV) =
        abrir().apply {
            campo("Servidor").setText(servidor)
            campo("Usuário").setText(usuario)
            campo("Senha").setText(senha)
            clicar("ENTRAR")
        }

    /**
     * Waits for the menu's SAIR button before tapping a catalogue kind.
     */
    private fun catalogo(item: String) = entrar().apply { esperarTexto("SAIR"); clicar(item) }

    @Test
    fun telaDeLogin() {
        val tela = abrir()
        // The title line is the app name, expected here to read "STREAM TV".
        assertTrue(tela.textos(), tela.textos().contains("STREAM TV\n"))
        assertTrue(tela.textos(), tela.textos().contains("ENTRAR") && tela.textos().contains("TESTE GRÁTIS"))
        val logo = tela.window.decorView.arvore().filterIsInstance<ImageView>().first()
        assertEquals(R.drawable.kp_logo, shadowOf(logo.drawable).createdFromResId)
    }

    @Test
    fun loginAceitoAbreOMenuESairVolta() {
        val tela = entrar()
        tela.esperarTexto("SAIR")
        assertTrue(tela.textos().contains("TV AO VIVO\n▶  FILMES\n▶  SÉRIES"))
        tela.clicar("SAIR")
        tela.esperarTexto("ENTRAR")
    }

    @Test
    fun loginRecusadoFicaNaTela() {
        // These are three refusals: an empty password is caught before any request, a wrong
        // password is refused by the server, and port 9 on the local host cannot be reached.
        entrar(senha = "").esperarTexto("Preencha servidor, usuário e senha.")
        val recusado = entrar(senha = "errada").apply { esperarTexto("Usuário ou senha inválidos.") }
        assertTrue(recusado.textos().contains("ENTRAR"))
        entrar(servidor = "http://127.0.0.1:9").esperarTexto("Não foi possível conectar ao servidor.")
    }

    @Test
    fun atualizacao() {
        // The fields are private to AppUpdateChecker, so reflection reads and resets them.
        val campo = { nome: String -> AppUpdateChecker::class.java.getDeclaredField(nome).apply { isAccessible = true } }
        val ultima = campo("ultimaConsulta")
        val consultando = campo("consultando").get(AppUpdateChecker) as AtomicBoolean
        fun consultar(versao: Int, minima: Int, link: String): AlertDialog? {
            ShadowDialog.reset()
            // Each case rewrites this version list before opening a new activity.
            File("stubs/estado/versoes.json").writeText(
                """[{"versionCode": $versao, "versionName": "v$versao", "apkUrl": "$link", "minVersionCode": $minima}]"""
            )
            ultima.setLong(null, 0L) // a new process: the hourly wait starts over
            abrir()
            // Waits until the check has recorded a time and finished, then drains the main looper
            // so any dialog it posted is shown.
            esperar("a consulta") { ultima.getLong(null) != 0L && !consultando.get() }
            shadowOf(Looper.getMainLooper()).idle()
            return ShadowAlertDialog.getLatestAlertDialog()
        }
        // No dialog is expected when the link points to another host, or when versionCode is 10.
        assertNull(consultar(11, 0, "https://outro.example/downloads/app.apk"))
        assertNull(consultar(10, 0, "https://updates.example/downloads/app.apk"))

        // Version 11 with minVersionCode 0 gives a cancelable dialog, and its positive button
        // opens the link.
        val opcional = consultar(11, 0, "https://updates.example/downloads/app.apk")!!
        assertEquals("Nova atualização disponível", shadowOf(opcional).title)
        assertTrue(shadowOf(opcional).isCancelable)
        opcional.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val aberto = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Uri.parse("https://updates.example/downloads/app.apk"), aberto.data)

        // minVersionCode 11 makes the dialog mandatory: it cannot be cancelled and shows no
        // negative button.
        val obrigatoria = consultar(12, 11, "https://updates.example/downloads/app.apk")!!
        assertEquals("Atualização necessária", shadowOf(obrigatoria).title)
        assertFalse(shadowOf(obrigatoria).isCancelable)
        assertFalse(obrigatoria.getButton(AlertDialog.BUTTON_NEGATIVE).isShown)
    }

    @Test
    fun castLeAsOpcoesDoProvedorDoManifesto() {
        val tela = abrir()
        // Past the options the framework stops where Google Play services are missing.
        val falha = ShadowLog.getLogsForTag("MainActivity").single { it.msg == "Cast indisponível" }.throwable
        // The exception is expected to be thrown past reading the options, which is why the
        // manifest's provider can be checked next.
        assertTrue(falha.cause is ModuleUnavailableException)
        val meta = tela.packageManager.getApplicationInfo(tela.packageName, PackageManager.GET_META_DATA).metaData
        val nome = meta.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")
        val provedor = Class.forName(nome!!).getDeclaredConstructor().newInstance() as OptionsProvider
        assertEquals("CC1AD845", provedor.getCastOptions(tela).receiverApplicationId)
    }

    @Test
    fun catalogoComCategoriasBuscaEPaginas() {
        val tela = catalogo("TV AO VIVO")
        // Expects 33 channels at 16 per page: 1 to 16, then 17 to 32, then 33 to 33.
        tela.esperarTexto("33 conteúdos • 1 a 16")
        assertTrue(tela.textos().contains("● TODOS\nNotícias\nEsportes\nFilmes 24h\nInfantil\nMúsica"))
        tela.clicar("PRÓXIMA")
        tela.esperarTexto("33 conteúdos • 17 a 32")
        tela.clicar("PRÓXIMA")
        tela.esperarTexto("33 conteúdos • 33 a 33")
        tela.clicar("ANTERIOR")
        tela.esperarTexto("33 conteúdos • 17 a 32")
        tela.clicar("Esportes")
        // A chip tap resets the page to 0, so Esportes starts at item 1 even though page 1 was
        // showing.
        tela.esperarTexto("7 conteúdos • 1 a 7")
        tela.campo("Buscar").setText("AO VIVO")
        // The search is case-insensitive, so "AO VIVO" matches "Futebol Ao Vivo" and "Motor Ao
        // Vivo".
        tela.esperarTexto("2 conteúdos • 1 a 2\nFutebol Ao Vivo\nMotor Ao Vivo")
        tela.clicar("Motor Ao Vivo")
        esperarStream("/live/cliente/cliente123/113.ts")
    }

    @Test
    fun serieComTemporadasEmOrdem() {
        val tela = catalogo("SÉRIES")
        tela.esperarTexto("Casa Vazia")
        tela.clicar("Casa Vazia")
        tela.esperarTexto("Especiais")
        val temporadas = tela.textos().lines().filter { it.startsWith("TEMPORADA") }
        // The numeric seasons come in number order, and the non-numeric "Especiais" comes last.
        assertEquals(listOf("TEMPORADA 1", "TEMPORADA 2", "TEMPORADA 10", "TEMPORADA Especiais"), temporadas)
        tela.clicar("A Chave")
        // The player title joins series name, season and episode title with "•".
        tela.esperarTexto("Casa Vazia • T2 • A Chave")
        esperarStream("/series/cliente/cliente123/3021.mkv")
    }

    @Test
    fun filmeTocaNoPlayerEmTelaCheia() {
        val tela = catalogo("FILMES")
        tela.esperarTexto("Última Missão")
        tela.clicar("Última Missão")
        esperarStream("/movie/cliente/cliente123/202.mkv")
        val player = tela.window.decorView.arvore().filterIsInstance<PlayerView>().single().player
        tela.clicar("TELA CHEIA")
        val cheia = ShadowDialog.getLatestDialog()
        assertTrue(cheia.isShowing)
        // The dialog's view holds the same ExoPlayer instance, so playback moves instead of
        // restarting.
        assertEquals(player, cheia.window!!.decorView.arvore().filterIsInstance<PlayerView>().single().player)
    }
}
