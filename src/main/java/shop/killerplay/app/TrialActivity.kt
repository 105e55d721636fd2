/*
 * Runs a timed free trial: it gets a session token from a trial backend, keeps the remaining time
 * in check, and lets the user browse and play live TV, movies and series directly from an IPTV
 * server using credentials the backend hands out. Every screen is rebuilt from scratch by tela,
 * which bumps versaoTela so background threads can tell whether the screen they were loading for
 * is still showing. Network calls run on plain threads and report back through runOnUiThread. The
 * token, the IPTV credentials and the two handler timers are shared state, and encerrar clears all
 * of it in one place. The usual order is iniciar (or a stored token), then mostrarMenu, then
 * carregar, then tocar or abrirSerie.
 */
package shop.killerplay.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.LruCache
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class TrialActivity : Activity() {
    private val api = "https://api.trial-service.example/api/cliente/teste-gratis"
    /**
     * Redirects are not followed, so a 3xx reply counts as unsuccessful and pedir turns it into a
     * Falha. The 50 s read timeout leaves room for slow backend and catalogue replies.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(50, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * An empty token means no active trial. Timers, polling results and card clicks all check this
     * before acting.
     */
    private var token = ""
    /**
     * This is lazy because property initializers run before the Activity is attached to a Context,
     * and getSharedPreferences needs that Context.
     */
    private val prefs by lazy { getSharedPreferences("kp_trial_session", MODE_PRIVATE) }
    // Confere a cada segundo se o prazo monotônico do teste já acabou
    private val vencimento = object : Runnable {
        override fun run() {
            // The loop stops re-posting itself once the trial has ended or the Activity is going
            // away, so there is no need to cancel it separately in those cases.
            if (token.isEmpty() || isFinishing || isDestroyed) return
            if (fimMonotonico > 0 && SystemClock.elapsedRealtime() >= fimMonotonico) {
                encerrar()
                return
            }
            handler.postDelayed(this, 1000)
        }
    }
    /**
     * The deadline is in SystemClock.elapsedRealtime milliseconds, which ignores wall-clock
     * changes. Zero means no deadline is set.
     */
    private var fimMonotonico = 0L
    /**
     * Sets a new local deadline from the server's remaining seconds, clamped to 0..43200 (12 h).
     * For example, 90 gives now + 90000 ms, with the first check one second later. A value of 0 or
     * below ends the trial at once. Removing the callback first keeps only one check loop running.
     */
    private fun agendarVencimento(segundos: Long) {
        handler.removeCallbacks(vencimento)
        fimMonotonico = SystemClock.elapsedRealtime() +
            segundos.coerceAtLeast(0).coerceAtMost(43_200L) * 1000L
        if (segundos <= 0L) encerrar() else handler.postDelayed(vencimento, 1000)
    }
    /**
     * The 15-second server poll created by monitorar. It is kept in a field so pause, destroy and
     * encerrar can cancel it.
     */
    private var monitor: Runnable? = null
    private var status: TextView? = null
    private lateinit var area: LinearLayout
    private var whatsapp = "5511900000000"

    /**
     * A stored token skips the welcome screen, but the server still has to confirm it through
     * verificarSessao before the timers start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        token = prefs.getString("token", "").orEmpty()
        whatsapp = prefs.getString("whatsapp", "").orEmpty()
        if (token.isNotEmpty()) {
            mostrarMenu("Verificando prazo do teste...")
            verificarSessao()
        } else mostrarAbertura()
    }

    /**
     * Both timers stop while the Activity is in the background. They are restarted only by
     * verificarSessao in onResume, after the server confirms time is left.
     */
    override fun onPause() {
        monitor?.let(handler::removeCallbacks)
        handler.removeCallbacks(vencimento)
        player?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (token.isNotEmpty()) verificarSessao()
    }

    /**
     * cancelAll makes blocked pedir calls fail, and their callbacks then return because of the
     * isDestroyed checks. shutdownNow interrupts cover downloads still in progress.
     */
    override fun onDestroy() {
        monitor?.let(handler::removeCallbacks)
        handler.removeCallbacks(vencimento)
        player?.release()
        player = null
        http.dispatcher.cancelAll()
        capaExecutorTeste.shutdownNow()
        super.onDestroy()
    }

    /**
     * Uses ANDROID_ID when it has 16–128 allowed characters and is not the one excluded value.
     * Otherwise it uses a random UUID kept in the separate "kp_trial" prefs. encerrar only clears
     * "kp_trial_session", so the same ID survives the end of a trial.
     */
    private fun dispositivo(): String {
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        if (androidId != null &&
            androidId.matches(Regex("[a-zA-Z0-9_.:-]{16,128}")) && androidId != "9774d56d682e549c") {
            return androidId
        }
        val storage = getSharedPreferences("kp_trial", MODE_PRIVATE)
        return storage.getString("dispositivo", null)?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString().also {
            storage.edit().putString("dispositivo", it).apply()
        }
    }

    /**
     * A blocking backend call that must run off the main thread. A body makes it a JSON POST,
     * otherwise it is a GET. An empty auth sends neither the bearer header nor the device header.
     * On a non-2xx reply it throws Falha with the body's codigo, whatsapp and erro fields. A
     * non-JSON body such as an HTML 502 page gives blank fields and the message "Falha HTTP 502".
     */
    private fun pedir(caminho: String, corpo: JSONObject? = null, auth: String = token): String {
        val req = Request.Builder().url("$api$caminho").header("Cache-Control", "no-store")
        if (auth.isNotEmpty()) {
            req.header("Authorization", "Bearer $auth")
            req.header("X-KP-Device-ID", dispositivo())
        }
        corpo?.let { req.post(it.toString().toRequestBody("application/json; charset=utf-8".toMediaType())) } ?: req.get()
        http.newCall(req.build()).execute().use { resposta ->
            val conteudo = resposta.body?.string().orEmpty()
            if (!resposta.isSuccessful) {
                val erro = runCatching { JSONObject(conteudo) }.getOrDefault(JSONObject())
                throw Falha(
                    resposta.code,
                    erro.optString("codigo"),
                    erro.optString("whatsapp"),
                    erro.optString("erro", "Falha HTTP ${resposta.code}")
                )
            }
            return conteudo
        }
    }

    private var usuarioTeste = ""
    private var senhaTeste = ""
    private var servidorTeste = ""

    /**
     * Fetches IPTV credentials from the backend, then tries each listed server in order through
     * player_api.php and keeps the first one whose user_info.auth is 1. The thrown message
     * reflects only the last failure. With three servers where the first times out, the second has
     * auth 0 and the third returns non-JSON, the message is "Servidor 3 indisponivel no aparelho".
     * An empty list gives the default message.
     */
    private fun carregarAcessoDireto() {
        val acesso = JSONObject(pedir("/acesso"))
        val usuario = acesso.getString("usuario")
        val senha = acesso.getString("senha")
        val servidores = acesso.getJSONArray("servidores")
        val usuarioEncoded = URLEncoder.encode(usuario, "UTF-8")
        val senhaEncoded = URLEncoder.encode(senha, "UTF-8")
        var ultimoErro = "Nenhum servidor IPTV respondeu no aparelho."
        for (i in 0 until servidores.length()) {
            // Trailing slashes are removed so the paths appended here and in tocar get exactly one
            // separator.
            val servidor = servidores.getString(i).trimEnd('/')
            val resposta = try {
                val url = "$servidor/player_api.php?username=$usuarioEncoded&password=$senhaEncoded"
                http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
                    resp.body?.string() ?: throw Exception("Resposta vazia")
                }
            } catch (e: Exception) { null }
            if (resposta == null) {
                ultimoErro = "Servidor ${i + 1} indisponivel no aparelho."
                continue
            }
            try {
                val userInfo = JSONObject(resposta).optJSONObject("user_info")
                // A missing user_info gives null, which is also not 1, so that server is skipped.
                if (userInfo?.optInt("auth") != 1) {
                    ultimoErro = "A conta IPTV de teste nao foi autenticada."
                    continue
                }
                // All three fields are set together and only after authentication succeeds, so
                // tocar's blank check sees either a complete set or nothing.
                usuarioTeste = usuario; senhaTeste = senha; servidorTeste = servidor
                return
            } catch (e: Exception) {
                ultimoErro = "Servidor ${i + 1} indisponivel no aparelho."
            }
        }
        throw Exception(ultimoErro)
    }

    /**
     * Builds an Xtream-style player_api URL such as "...&action=get_vod_streams". serieId is
     * appended unencoded; abrirSerie only passes IDs that are all digits.
     */
    private fun urlCatalogoDireto(acao: String, serieId: String = ""): String {
        if (servidorTeste.isBlank()) throw Exception("Teste nao conectado")
        val usuario = URLEncoder.encode(usuarioTeste, "UTF-8")
        val senha = URLEncoder.encode(senhaTeste, "UTF-8")
        val extra = if (serieId.isBlank()) "" else "&series_id=$serieId"
        return "$servidorTeste/player_api.php?username=$usuario&password=$senha&action=$acao$extra"
    }

    /**
     * A blocking call that needs credentials from an earlier carregarAcessoDireto call on the same
     * flow.
     */
    private fun consultarCatalogoDireto(acao: String, serieId: String = ""): String {
        val req = Request.Builder().url(urlCatalogoDireto(acao, serieId)).build()
        return http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("IPTV indisponivel: HTTP ${resp.code}")
            resp.body?.string() ?: throw Exception("Resposta vazia do IPTV")
        }
    }

    /**
     * The only player. tela releases it before any new screen, so at most one stream plays at a
     * time.
     */
    private var player: ExoPlayer? = null

    /**
     * Carries the HTTP status, the backend's error code and the contact number alongside the
     * message, so tratar and the session checks can branch on them.
     */
    private class Falha(
        val http: Int,
        val codigo: String,
        val numero: String,
        msg: String
    ) : Exception(msg)

    /**
     * The result is truncated. At density 2.75, dp(20) gives 55 px and dp(3) gives 8 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    private fun painel(corFundo: Int = Color.rgb(25, 32, 49)) =
        GradientDrawable().apply {
            setColor(corFundo)
            cornerRadius = dp(20).toFloat()
            setStroke(dp(1), Color.rgb(65, 77, 102))
        }

    /**
     * A screen generation counter. Background results compare it with the value captured when they
     * started and are dropped if the user has moved on.
     */
    private var versaoTela = 0

    /**
     * Replaces the whole content view. area is reassigned before texto and botao run because both
     * append to it, and status is re-pointed so aviso writes to the current screen.
     */
    private fun tela(titulo: String) {
        versaoTela++
        player?.release(); player = null
        val root = ScrollView(this).apply {
            setBackgroundColor(Color.rgb(12, 16, 27))
            isFillViewport = true
        }
        area = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(28), dp(20), dp(34))
        }
        root.addView(area)
        setContentView(root)
        texto("STREAM TV", 14f).apply {
            setTextColor(Color.rgb(252, 90, 125))
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, dp(8))
        }
        texto(titulo, 25f).apply { typeface = Typeface.DEFAULT_BOLD }
        status = texto("", 14f).apply { setTextColor(Color.rgb(178, 188, 207)) }
    }

    /**
     * Appends to the current area as a side effect and returns the view so callers can restyle it.
     */
    private fun texto(valor: String, tamanho: Float = 16f): TextView =
        TextView(this).apply {
            text = valor
            textSize = tamanho
            setTextColor(Color.WHITE)
            setPadding(dp(4), dp(9), dp(4), dp(11))
            area.addView(this)
        }

    /**
     * A label containing either promo phrase gets the accent color. Buttons are full width, 52 dp
     * high, and stacked with a 10 dp gap.
     */
    private fun botao(valor: String, acao: () -> Unit) {
        val destaque = valor.contains("VIRAR CLIENTE") || valor.contains("COMEÇAR TESTE")
        val fundo = if (destaque) Color.rgb(192, 29, 72) else Color.rgb(32, 42, 62)
        val botao = Button(this).apply {
            text = valor
            isAllCaps = false
            textSize = 14f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            background = painel(fundo)
            backgroundTintList = null
            setOnClickListener { acao() }
        }
        area.addView(botao, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { bottomMargin = dp(10) })
    }


    /**
     * Moves the current player into a full-screen dialog. The original view is detached so only
     * one view renders the player. Does nothing when nothing is playing.
     */
    private fun abrirTelaCheiaTeste(original: PlayerView) {
        val atual = player ?: return
        val dialogo = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK) }
        val fechar = Button(this).apply { text = "FECHAR TELA CHEIA"; isAllCaps = false; setTextColor(Color.WHITE); background = painel(Color.rgb(32, 42, 62)); setOnClickListener { dialogo.dismiss() } }
        root.addView(fechar, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)))
        val video = PlayerView(this).apply { useController = true; setPlayer(atual) }
        original.setPlayer(null)
        root.addView(video, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        dialogo.setContentView(root)
        // Devolve o player à tela original se ele ainda for o atual
        dialogo.setOnDismissListener { video.setPlayer(null); if (player == atual && !isFinishing && !isDestroyed) original.setPlayer(atual) }
        dialogo.show()
    }
    /**
     * Does nothing before the first tela call, when status is still null.
     */
    private fun aviso(msg: String) {
        status?.text = msg
    }

    private fun mostrarAbertura() {
        tela("ST CLIENTE • TESTE GRÁTIS")
        texto("Experimente TV ao vivo, filmes e séries por 12 horas. O prazo é controlado pelo servidor.")
        botao("COMEÇAR TESTE DE 12 HORAS") { iniciar() }
        botao("VOLTAR AO LOGIN") { finish() }
    }

    /**
     * Starts a trial with an unauthenticated POST that carries the device ID, then stores the
     * token and contact and starts both timers.
     */
    private fun iniciar() {
        aviso("Verificando disponibilidade do teste...")
        Thread {
            try {
                val dados = JSONObject(
                    pedir("/iniciar", JSONObject().put("dispositivoId", dispositivo()), "")
                )
                val novoToken = dados.getString("token")
                val contato = dados.optString("whatsapp")
                // Integer division, so 43199 seconds shows as 719 minutes.
                val min = dados.optLong("restantesSegundos") / 60
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    token = novoToken
                    // Contatos vazios ou conhecidos como inválidos caem no número padrão
                    whatsapp = if (contato.filter(Char::isDigit) in setOf(
                            "", "550000000000", "0000000000")) {
                        "5511900000000"
                    } else {
                        contato
                    }
                    prefs.edit().putString("token", token).putString("whatsapp", whatsapp).apply()
                    // If restantesSegundos is missing it reads as 0, and encerrar runs here and
                    // clears the token. The check on the next line then keeps the menu from
                    // covering the end screen.
                    agendarVencimento(dados.optLong("restantesSegundos"))
                    if (token.isEmpty()) return@runOnUiThread
                    mostrarMenu("Teste ativo • $min minutos restantes")
                    monitorar()
                }
            } catch (e: Exception) {
                // Failures go to tratar, which ends the trial only for the TESTE_ENCERRADO code
                // and otherwise shows the message.
                runOnUiThread { if (!isFinishing) tratar(e) }
            }
        }.start()
    }

    /**
     * Only a Falha carrying TESTE_ENCERRADO ends the trial, after applying the same contact
     * fallback as iniciar. Timeouts and other errors just update the status line.
     */
    private fun tratar(e: Exception) {
        if (e is Falha && e.codigo == "TESTE_ENCERRADO") {
            whatsapp = if (e.numero.filter(Char::isDigit) in setOf("", "550000000000", "0000000000")) {
                "5511900000000"
            } else {
                e.numero
            }
            encerrar()
        } else aviso(e.message ?: "Falha de conexão. Tente novamente.")
    }

    /**
     * The single teardown path. It clears the token and credentials, removes only the stored token
     * (the contact stays), and cancels both timers. Any late callbacks then find an empty or
     * mismatched token and exit.
     */
    private fun encerrar() {
        token = ""; usuarioTeste = ""; senhaTeste = ""; servidorTeste = ""; fimMonotonico = 0L
        prefs.edit().remove("token").apply()
        monitor?.let(handler::removeCallbacks)
        handler.removeCallbacks(vencimento)
        tela("SEU TESTE TERMINOU")
        texto("Você já utilizou seu teste grátis, mas não fique triste! Você pode virar nosso cliente agora mesmo.")
        botao("VIRAR CLIENTE") { abrirVendas() }
        botao("VOLTAR") { finish() }
    }

    /**
     * Opens a wa.me chat with the backend's contact and a preset message encoded as the text query
     * parameter, using ACTION_VIEW.
     */
    private fun abrirVendas() {
        val destino = "https://wa.me/$whatsapp?text=" +
            Uri.encode("Olá! Quero contratar o STREAM TV.")
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(destino)))
    }

    /**
     * Confirms the stored token with GET /me and restarts the timers. Results are dropped if the
     * token changed meanwhile. A 403 ends the trial, and other errors only update the status line.
     * A reply without restantesSegundos ends the trial.
     */
    private fun verificarSessao() {
        val atual = token
        if (atual.isEmpty()) return
        player?.pause()
        Thread {
            try {
                val dados = JSONObject(pedir("/me", auth = atual))
                runOnUiThread {
                    if (token != atual || isFinishing || isDestroyed) return@runOnUiThread
                    val segundos = dados.optLong("restantesSegundos", 0L)
                    if (segundos <= 0L) { encerrar(); return@runOnUiThread }
                    agendarVencimento(segundos)
                    monitorar()
                    aviso("Teste ativo • ${segundos / 60} minutos restantes")
                }
            } catch (e: Falha) {
                runOnUiThread {
                    if (token != atual || isFinishing || isDestroyed) return@runOnUiThread
                    if (e.http == 403) { whatsapp = e.numero; encerrar() }
                    else aviso("Não foi possível validar o teste.")
                }
            } catch (e: Exception) {
                runOnUiThread { if (token == atual && !isFinishing && !isDestroyed) aviso("Sem conexão para validar o teste.") }
            }
        }.start()
    }

    /**
     * Every 15 s, polls /me on a new thread and resets the local deadline from the reply. The poll
     * re-posts itself whatever the outcome, so network errors are ignored and the local vencimento
     * deadline keeps counting while offline.
     */
    private fun monitorar() {
        monitor?.let(handler::removeCallbacks)
        monitor = object : Runnable {
            override fun run() {
                val atual = token
                if (atual.isEmpty() || isFinishing) return
                Thread {
                    try {
                        val dados = JSONObject(pedir("/me", auth = atual))
                        runOnUiThread {
                            if (token != atual || isFinishing) return@runOnUiThread
                            val segundos = dados.optLong("restantesSegundos", 0L)
                            // A reply of 0 seconds makes agendarVencimento call encerrar, which
                            // empties the token, so the next line returns without writing over the
                            // end screen.
                            agendarVencimento(segundos)
                            if (token.isEmpty()) return@runOnUiThread
                            aviso("Teste ativo • ${segundos / 60} minutos restantes")
                        }
                    } catch (e: Falha) {
                        // Only a 403 ends the trial. Other backend errors leave the current
                        // deadline in place.
                        if (e.http == 403) runOnUiThread {
                            if (token == atual && !isFinishing) {
                                whatsapp = e.numero
                                encerrar()
                            }
                        }
                    } catch (e: Exception) {
                    }
                }.start()
                handler.postDelayed(this, 15_000)
            }
        }
        handler.postDelayed(monitor!!, 15_000)
    }

    /**
     * Shows the menu and the optional status message. Polling is started by the callers, not here.
     */
    private fun mostrarMenu(mensagem: String = "") {
        tela("Sua experiência de demonstração")
        aviso(mensagem)
        botao("▶  TV AO VIVO") { carregar("live") }
        botao("▶  FILMES") { carregar("vod") }
        botao("▶  SÉRIES") { carregar("series") }
        botao("VIRAR CLIENTE") { abrirVendas() }
        botao("VOLTAR AO LOGIN") { finish() }
    }

    /**
     * The current catalogue kind: "live", "vod" or "series". It decides which stream path, file
     * extension and cover field each card uses.
     */
    private var tipo = "live"
    private var lista: LinearLayout? = null
    private var busca: EditText? = null
    /**
     * The full list from the server. desenhar filters it every time it redraws, and the list
     * itself is never changed.
     */
    private var itens = JSONArray()
    private var filtro = ""
    /**
     * A zero-based page index of 16 items each.
     */
    private var pagina = 0

    /**
     * Three threads download covers at the same time.
     */
    private val capaExecutorTeste by lazy { Executors.newFixedThreadPool(3) }
    /**
     * Holds up to 40 bitmaps counted by entries, not bytes, since sizeOf is not overridden.
     */
    private val cacheCapasTeste by lazy { LruCache<String, Bitmap>(40) }
    private var faixaCategoriasTeste: LinearLayout? = null
    private var nomesCategoriasTeste: List<String> = emptyList()
    private var idsCategoriasTeste: List<String> = emptyList()

    /**
     * Builds the tab bar right away, then on a thread refreshes credentials and fetches categories
     * and items for the chosen kind. The result is shown only if this screen is still current.
     */
    private fun carregar(novoTipo: String) {
        tipo = novoTipo
        tela(
            when (novoTipo) {
                "live" -> "TV AO VIVO"
                "vod" -> "FILMES"
                else -> "SÉRIES"
            }
        )
        val telaEsperada = versaoTela
        val navegacao = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        listOf(
            Triple("MENU", "menu", false),
            Triple("TV", "live", novoTipo == "live"),
            Triple("FILMES", "vod", novoTipo == "vod"),
            Triple("SÉRIES", "series", novoTipo == "series")
        ).forEach { (rotulo, destino, ativo) ->
            val botao = botaoCompactoTeste(rotulo, ativo) {
                if (destino == "menu") mostrarMenu() else carregar(destino)
            }
            navegacao.addView(botao, LinearLayout.LayoutParams(0, dp(47), 1f).apply {
                leftMargin = dp(2); rightMargin = dp(2); topMargin = dp(8); bottomMargin = dp(8)
            })
        }
        area.addView(navegacao)
        aviso("Carregando catálogo...")
        Thread {
            try {
                val acaoCategorias = when (novoTipo) {
                    "live" -> "get_live_categories"
                    "vod" -> "get_vod_categories"
                    else -> "get_series_categories"
                }
                val acaoLista = when (novoTipo) {
                    "live" -> "get_live_streams"
                    "vod" -> "get_vod_streams"
                    else -> "get_series"
                }
                carregarAcessoDireto()
                val cats = JSONArray(consultarCatalogoDireto(acaoCategorias))
                val itens = JSONArray(consultarCatalogoDireto(acaoLista))
                runOnUiThread {
                    if (isFinishing || versaoTela != telaEsperada) return@runOnUiThread
                    mostrarLista(cats, itens)
                }
            } catch (e: Exception) {
                runOnUiThread { if (!isFinishing && versaoTela == telaEsperada) tratar(e) }
            }
        }.start()
    }

    /**
     * Returns the button without adding it, so callers choose its parent and size. Zero minimum
     * heights let the 44–48 dp layout params take effect.
     */
    private fun botaoCompactoTeste(
        rotulo: String,
        ativo: Boolean = false,
        acao: () -> Unit
    ): Button = Button(this).apply {
        text = rotulo
        isAllCaps = false
        textSize = 12f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(Color.WHITE)
        background = painel(if (ativo) Color.rgb(175, 30, 73) else Color.rgb(32, 42, 62))
        backgroundTintList = null
        minHeight = 0
        minimumHeight = 0
        setOnClickListener { acao() }
    }

    /**
     * Rebuilds the category chips from the two parallel lists, which mostrarLista always fills to
     * the same length. Tapping a chip sets filtro, goes back to the first page and redraws both
     * the chips and the grid.
     */
    private fun atualizarCategoriasTeste() {
        val faixa = faixaCategoriasTeste ?: return
        faixa.removeAllViews()
        nomesCategoriasTeste.indices.forEach { posicao ->
            val idCategoria = idsCategoriasTeste[posicao]
            val ativo = filtro == idCategoria
            val titulo = if (ativo) "● ${nomesCategoriasTeste[posicao]}" else nomesCategoriasTeste[posicao]
            val botao = botaoCompactoTeste(titulo, ativo) {
                filtro = idCategoria
                pagina = 0
                atualizarCategoriasTeste()
                desenhar()
            }
            faixa.addView(botao, LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)).apply {
                rightMargin = dp(8)
                topMargin = dp(5)
                bottomMargin = dp(9)
            })
        }
    }

    /**
     * Loads a cover asynchronously from the cache or the network. Non-http URLs leave the
     * placeholder. The tag is set before the cache lookup so that an earlier, slower download
     * aimed at the same view can no longer win. inSampleSize 2 halves each dimension, which is a
     * quarter of the pixels.
     */
    private fun carregarCapaTeste(url: String, alvo: ImageView, versao: Int) {
        if (!url.startsWith("https://") && !url.startsWith("http://")) return
        alvo.tag = url
        cacheCapasTeste.get(url)?.let {
            alvo.setImageBitmap(it)
            return
        }
        capaExecutorTeste.execute {
            try {
                val conexao = URL(url).openConnection().apply {
                    connectTimeout = 4_500
                    readTimeout = 5_500
                }
                val opcoes = BitmapFactory.Options().apply { inSampleSize = 2 }
                val bitmap = conexao.getInputStream().use { stream ->
                    BitmapFactory.decodeStream(stream, null, opcoes)
                } ?: return@execute
                // The cache is filled even when the result is no longer shown, so scrolling back
                // to that cover is instant.
                cacheCapasTeste.put(url, bitmap)
                // Só aplica a capa se a tela e a célula ainda forem as mesmas
                runOnUiThread {
                    if (versaoTela == versao && alvo.tag == url && alvo.isAttachedToWindow &&
                        !isFinishing && !isDestroyed) {
                        alvo.setImageBitmap(bitmap)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun mostrarLista(categorias: JSONArray, dados: JSONArray) {
        itens = dados
        filtro = ""
        pagina = 0
        aviso("${dados.length()} conteúdos encontrados")
        val nomes = mutableListOf("TODOS")
        val ids = mutableListOf("")
        for (i in 0 until categorias.length()) {
            val categoria = categorias.optJSONObject(i) ?: continue
            val nome = categoria.optString("category_name")
            val id = categoria.optString("category_id")
            if (nome.isNotBlank() && id.isNotBlank()) {
                nomes += nome
                ids += id
            }
        }
        nomesCategoriasTeste = nomes
        idsCategoriasTeste = ids

        busca = EditText(this).apply {
            hint = "Buscar no catálogo..."
            setTextColor(Color.WHITE)
            setHintTextColor(Color.rgb(167, 176, 195))
            isSingleLine = true
            textSize = 16f
            backgroundTintList = ColorStateList.valueOf(Color.rgb(71, 84, 111))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // Every keystroke goes back to page 0 and redraws, because the old page may not
                // exist in the new result.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    pagina = 0
                    desenhar()
                }
                override fun afterTextChanged(s: Editable?) {}
            })
        }
        area.addView(busca, LinearLayout.LayoutParams(MATCH_PARENT, dp(54)).apply {
            topMargin = dp(7); bottomMargin = dp(4)
        })

        faixaCategoriasTeste = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val scrollCategorias = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(faixaCategoriasTeste)
        }
        area.addView(scrollCategorias)

        lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        area.addView(lista)
        atualizarCategoriasTeste()
        desenhar()
    }

    /**
     * Filters by category, then by a case-insensitive substring of the name, and shows one page of
     * 16 in two columns. With 40 matches and pagina 2, inicio is 32, fim is 40, and the label
     * reads "40 conteúdos • 33 a 40".
     */
    private fun desenhar() {
        val destino = lista ?: return
        destino.removeAllViews()
        val consulta = busca?.text?.toString()?.trim().orEmpty()
        val filtradas = ArrayList<JSONObject>()
        for (i in 0 until itens.length()) {
            val item = itens.optJSONObject(i) ?: continue
            if (filtro.isNotBlank() && item.optString("category_id") != filtro) continue
            if (consulta.isEmpty() || item.optString("name").contains(consulta, true)) filtradas += item
        }
        if (filtradas.isEmpty()) {
            destino.addView(TextView(this).apply {
                text = "Nenhum conteúdo encontrado."; textSize = 15f
                setTextColor(Color.rgb(178, 188, 207)); setPadding(dp(4), dp(16), dp(4), dp(16))
            })
            return
        }
        val porPagina = 16
        // Goes back to the first page when the filtered list has shrunk below the current page.
        if (pagina * porPagina >= filtradas.size) pagina = 0
        val inicio = pagina * porPagina
        val fim = minOf(inicio + porPagina, filtradas.size)
        destino.addView(TextView(this).apply {
            text = "${filtradas.size} conteúdos • ${inicio + 1} a $fim"
            textSize = 13f; setTextColor(Color.rgb(178, 188, 207))
            setPadding(dp(4), dp(7), 0, dp(10))
        })
        val grade = GridLayout(this).apply { columnCount = 2 }
        destino.addView(grade)
        // Each column gets half of the screen width minus 64 dp of padding and margins.
        val largura = (resources.displayMetrics.widthPixels - dp(64)) / 2
        val versao = versaoTela
        for (posicao in inicio until fim) {
            val item = filtradas[posicao]
            val nome = item.optString("name", "Sem título")
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = painel()
                setPadding(dp(6), dp(6), dp(6), dp(8))
                isClickable = true; isFocusable = true
                setOnClickListener {
                    // Cards can outlive the trial, so a tap only shows a message once the token is
                    // cleared.
                    if (token.isEmpty()) return@setOnClickListener aviso("Teste encerrado.")
                    if (tipo == "series") abrirSerie(item)
                    else {
                        val caminho = if (tipo == "live") "live" else "movie"
                        val id = item.optString("stream_id")
                        // Live streams always use ts. Movies use their container_extension, which
                        // tocar then checks against an allowed list.
                        val ext = if (tipo == "live") "ts" else item.optString("container_extension", "mp4")
                        tocar(caminho, id, ext, nome)
                    }
                }
            }
            val capa = ImageView(this).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(Color.rgb(33, 42, 61))
                setImageResource(android.R.drawable.ic_media_play)
            }
            card.addView(capa, LinearLayout.LayoutParams(MATCH_PARENT, dp(if (tipo == "live") 94 else 172)))
            card.addView(TextView(this).apply {
                text = nome; textSize = 13f; setTextColor(Color.WHITE); maxLines = 2
                ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER
                setPadding(dp(3), dp(8), dp(3), dp(3))
            }, LinearLayout.LayoutParams(MATCH_PARENT, dp(54)))
            val celula = GridLayout.LayoutParams().apply {
                width = largura; height = GridLayout.LayoutParams.WRAP_CONTENT
                setMargins(dp(3), dp(3), dp(3), dp(8))
            }
            grade.addView(card, celula)
            // Series use cover and fall back to stream_icon when it is blank.
            val imagem = if (tipo == "series") {
                item.optString("cover").ifBlank { item.optString("stream_icon") }
            } else item.optString("stream_icon")
            carregarCapaTeste(imagem, capa, versao)
        }
        // With a single page there is no navigation row.
        if (inicio <= 0 && fim >= filtradas.size) return
        val paginacao = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        if (inicio > 0) paginacao.addView(
            botaoCompactoTeste("‹ ANTERIOR") {
                pagina--
                desenhar()
            },
            LinearLayout.LayoutParams(0, dp(48), 1f).apply { rightMargin = dp(5) }
        )
        if (fim < filtradas.size) paginacao.addView(
            botaoCompactoTeste("PRÓXIMA ›", true) {
                pagina++
                desenhar()
            },
            LinearLayout.LayoutParams(0, dp(48), 1f).apply { leftMargin = dp(5) }
        )
        destino.addView(paginacao)
    }

    /**
     * Requires a numeric series_id of 1–20 digits before it goes into the catalogue URL. It then
     * refreshes credentials and lists the episodes grouped by season key.
     */
    private fun abrirSerie(serie: JSONObject) {
        val id = serie.optString("series_id")
        if (!id.matches(Regex("[0-9]{1,20}"))) return aviso("Série inválida")
        val titulo = serie.optString("name", "Série")
        tela(titulo)
        val telaEsperada = versaoTela
        botao("VOLTAR ÀS SÉRIES") { carregar("series") }
        aviso("Carregando episódios...")
        Thread {
            try {
                carregarAcessoDireto()
                val dados = JSONObject(consultarCatalogoDireto("get_series_info", id))
                val temporadas = dados.optJSONObject("episodes") ?: JSONObject()
                runOnUiThread {
                    if (isFinishing || versaoTela != telaEsperada) return@runOnUiThread
                    aviso("Selecione um episódio")
                    // Temporadas não numéricas vão para o fim
                    temporadas.keys().asSequence().toList().sortedBy { it.toIntOrNull() ?: 999 }.forEach { chave ->
                        texto("TEMPORADA $chave")
                        // The season header has already been added, so a key without an episode
                        // array shows an empty season.
                        val episodios = temporadas.optJSONArray(chave) ?: return@forEach
                        for (i in 0 until episodios.length()) {
                            val episodio = episodios.optJSONObject(i) ?: continue
                            // Episodes without a title are numbered by their position within the
                            // season, starting at 1.
                            val nome = episodio.optString("title", "Episódio ${i + 1}")
                            botao(nome) {
                                tocar(
                                    "series",
                                    episodio.optString("id"),
                                    episodio.optString("container_extension", "mp4"),
                                    nome
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { if (!isFinishing && versaoTela == telaEsperada) tratar(e) }
            }
        }.start()
    }

    /**
     * Plays a stream with the URL pattern server/path/user/password/id.ext. Live always uses ts.
     * Other extensions are lowercased and must be ts, mp4, mkv or avi, otherwise mp4 is used, so
     * "MKV" becomes "mkv" and "flv" becomes "mp4". The id must be 1–20 digits.
     */
    private fun tocar(caminho: String, id: String, ext: String, nome: String) {
        if (!id.matches(Regex("[0-9]{1,20}"))) return aviso("Conteúdo inválido")
        val formato = if (caminho == "live") "ts" else ext.lowercase(Locale.ROOT)
            .takeIf { it in setOf("ts", "mp4", "mkv", "avi") } ?: "mp4"
        tela(nome)
        // The catalogue calls movies "vod", while the stream path is "movie".
        botao("VOLTAR AO CATÁLOGO") { carregar(if (caminho == "movie") "vod" else caminho) }
        val visualizador = PlayerView(this).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(260))
            useController = true
            controllerShowTimeoutMs = 4500
        }
        area.addView(visualizador)
        botao("⛶  TELA CHEIA") { abrirTelaCheiaTeste(visualizador) }
        // The player screen is built first so this message shows in place of playback when the
        // credentials or token have been cleared.
        if (servidorTeste.isBlank() || usuarioTeste.isBlank() || senhaTeste.isBlank() || token.isBlank()) {
            return aviso("Sessao de teste nao conectada. Volte ao catalogo.")
        }
        val usuarioEncoded = URLEncoder.encode(usuarioTeste, "UTF-8")
        val senhaEncoded = URLEncoder.encode(senhaTeste, "UTF-8")
        val url = "$servidorTeste/$caminho/$usuarioEncoded/$senhaEncoded/$id.$formato"
        val fonte = DefaultHttpDataSource.Factory()
        val midia = ProgressiveMediaSource.Factory(fonte).createMediaSource(MediaItem.fromUri(url))
        // The new player starts as soon as it is prepared. Storing it in player lets tela,
        // onPause, onDestroy and the full-screen dialog manage it.
        player = ExoPlayer.Builder(this).build().also {
            visualizador.player = it
            it.setMediaSource(midia)
            it.prepare()
            it.playWhenReady = true
        }
        aviso("Reprodução de demonstração")
    }
}
