/*
 * Drives TrialActivity under Robolectric against a running trial backend whose trial lasts PRAZO
 * seconds, finding and tapping views by their visible text. Most tests start a trial through
 * iniciar, then move two clocks apart: Thread.sleep lets real time pass on the backend, while
 * passar advances only the main looper, firing the activity's own timers. Streams are checked
 * through the IPTV log written when a GET arrives.
 */
package shop.killerplay.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// The test run starts the trial backend with TESTE_SEGUNDOS=20 (README, .ci/run).
private const val PRAZO = 20L

@RunWith(RobolectricTestRunner::class)
class TrialActivityTest {
    private fun abrir() = Robolectric.buildActivity(TrialActivity::class.java).setup()

    /**
     * Returns the controller only once "Teste ativo" shows, so each test begins from the menu of a
     * running trial.
     */
    private fun iniciar() = abrir().apply { get().clicar("COMEÇAR TESTE"); get().esperarTexto("Teste ativo") }

    /**
     * Only the looper's clock moves; the backend sees no time pass, which is why tests pair this
     * with Thread.sleep.
     */
    private fun passar(segundos: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos))

    @Test
    fun testeIniciadoMostraOMenu() {
        val tela = iniciar().get()
        assertTrue(tela.textos(), tela.textos().contains("Teste ativo • 0 minutos restantes\n▶  TV AO VIVO"))
    }

    @Test
    fun aparelhoComTesteUsadoVeOFimEViraCliente() {
        iniciar().pause().stop().destroy()
        // Clearing this store drops the locally kept session while the backend still knows the
        // trial was used, so the next start lands on the end screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("kp_trial_session", Context.MODE_PRIVATE)
            .edit().clear().commit()
        val tela = abrir().get()
        tela.clicar("COMEÇAR TESTE")
        tela.esperarTexto("SEU TESTE TERMINOU")
        tela.clicar("VIRAR CLIENTE")
        // Reads the intent the tap requested; Robolectric does not actually open it.
        val conversa = shadowOf(tela).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, conversa.action)
        assertEquals("https://wa.me/5511987654321?text=" + Uri.encode("Olá! Quero contratar o STREAM TV."), conversa.dataString)
        tela.clicar("VOLTAR")
        assertTrue(tela.isFinishing)
    }

    @Test
    fun sessaoGuardadaEConferidaEAcabaNoPrazoLocal() {
        iniciar().pause().stop().destroy()
        Thread.sleep(6_000) // the backend now has less than the 15 s of a poll left
        val tela = abrir().get()
        tela.esperarTexto("Teste ativo")
        // 6 s of real time plus 8 s here is 14 s, under PRAZO, so the trial must still be active;
        // the next 7 s reach 21 s, past the local deadline.
        passar(8)
        assertTrue(tela.textos().contains("Teste ativo"))
        passar(7)
        assertTrue(tela.textos().contains("SEU TESTE TERMINOU"))
    }

    @Test
    fun consultaDe15SegundosEncerraOTesteVencido() {
        val tela = iniciar().get()
        Thread.sleep(PRAZO * 1000 + 500) // ended on the backend; the local deadline is still ahead
        // Advancing 15 s fires the periodic check, which is what ends the trial here.
        passar(15)
        tela.esperarTexto("SEU TESTE TERMINOU")
    }

    @Test
    fun catalogoDoTesteComCategoriasBuscaEPaginas() {
        val tela = iniciar().get()
        tela.clicar("TV AO VIVO")
        // 33 items at 16 per page give 1 to 16, then 17 to 32.
        tela.esperarTexto("33 conteúdos • 1 a 16")
        tela.clicar("PRÓXIMA")
        tela.esperarTexto("33 conteúdos • 17 a 32")
        tela.clicar("Notícias")
        tela.esperarTexto("6 conteúdos • 1 a 6")
        tela.campo("Buscar").setText("notícias")
        tela.esperarTexto("2 conteúdos • 1 a 2")
        tela.clicar("Rádio Notícias")
        esperarStream("/live/teste/teste123/106.ts")
    }

    @Test
    fun serieEFilmeDoTesteTocamNaContaDoAcesso() {
        val tela = iniciar().get()
        tela.clicar("SÉRIES")
        tela.esperarTexto("Casa Vazia")
        tela.clicar("Casa Vazia")
        tela.esperarTexto("TEMPORADA 10")
        tela.clicar("Volta ao Início")
        esperarStream("/series/teste/teste123/3101.mp4")
        tela.clicar("VOLTAR AO CATÁLOGO")
        tela.clicar("FILMES")
        tela.esperarTexto("Rota de Fuga")
        tela.clicar("Rota de Fuga")
        esperarStream("/movie/teste/teste123/201.mp4")
        tela.clicar("TELA CHEIA")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun testeGratisAbreOTesteEVoltarAoLoginFecha() {
        val login = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        login.clicar("TESTE GRÁTIS")
        val pedido = shadowOf(login).nextStartedActivity
        assertEquals(TrialActivity::class.java.name, pedido.component?.className)
        // Built from the intent the login screen produced, so the trial screen opens with exactly
        // that request.
        val tela = Robolectric.buildActivity(TrialActivity::class.java, pedido).setup().get()
        tela.clicar("VOLTAR AO LOGIN")
        assertTrue(tela.isFinishing)
    }
}
