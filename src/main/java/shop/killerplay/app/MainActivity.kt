/*
 * The launcher and login screen. ENTRAR checks the account on the IPTV server's player_api.php and
 * opens the menu; the catalogue, the series and the player then use that server directly. The
 * catalogue's pieces run through the classes beside it (CatalogoCarregado, BuscaCatalogo,
 * EscolherCategoria...), whose static targets live in the companion object. Screens are made in
 * code the way TrialActivity makes its own: tela rebuilds the content and bumps versaoTela, so
 * results of plain threads for an older screen are dropped.
 */
package shop.killerplay.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.util.Log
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
import com.google.android.gms.cast.framework.CastContext
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Connect waits 10 s and reads wait 50 s. Redirects are not followed, so a 3xx reply reaches
     * consultar as a non-successful response and fails with its HTTP code. onDestroy cancels the
     * calls still in flight through the dispatcher.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(50, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    /**
     * The column that texto, campo and botao append to. Each tela call replaces it, so these
     * helpers always add to the screen built last and must not run before the first tela.
     */
    private lateinit var area: LinearLayout
    /**
     * The grey line under each screen's title, written by aviso; it stays null until the first
     * tela.
     */
    private var status: TextView? = null
    /**
     * Bumped by every tela. emSegundoPlano compares it with the value seen at start to drop
     * results meant for a screen that is gone.
     */
    private var versaoTela = 0
    /**
     * At most one player exists. tela and onDestroy release it, and onPause only pauses it.
     */
    private var player: ExoPlayer? = null
    /**
     * Three threads for cover downloads, created on first use and stopped with shutdownNow in
     * onDestroy.
     */
    private val capas by lazy { Executors.newFixedThreadPool(3) }
    // The account is set only once the server has accepted it, and SAIR clears it.
    private var servidor = ""
    private var usuario = ""
    private var senha = ""
    // The open catalogue's items, kept by catalogoCarregado; desenhar filters them.
    private var itensCatalogo = JSONArray()

    /**
     * Starting the Cast framework makes it read KpCastOptionsProvider from the manifest. Without
     * Google Play services it throws, and the app goes on without Cast.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            @Suppress("DEPRECATION")
            CastContext.getSharedInstance(this)
        } catch (e: RuntimeException) {
            Log.w("MainActivity", "Cast indisponível", e)
        }
        mostrarLogin()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only when the activity is created.
        AppUpdateChecker.verificar(this)
    }

    override fun onPause() {
        // Pauses without releasing, so the media stays loaded; tela and onDestroy do the release.
        player?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        player?.release()
        player = null
        // Threads from emSegundoPlano are not stopped here. Their results are dropped by its
        // isFinishing check instead.
        http.dispatcher.cancelAll()
        capas.shutdownNow()
        super.onDestroy()
    }

    /**
     * Converts dp to pixels and truncates. For example, at density 2.625, dp(20) is 52.5, which
     * becomes 52.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Each call returns a new drawable, with rounded corners and a 1 dp border; the default colour
     * is used for cards.
     */
    private fun painel(corFundo: Int = Color.rgb(25, 32, 49)) =
        GradientDrawable().apply {
            setColor(corFundo)
            cornerRadius = dp(20).toFloat()
            setStroke(dp(1), Color.rgb(65, 77, 102))
        }

    private fun tela(titulo: String) {
        // Bumped before anything else, so any result still pending for the old screen fails its
        // version check.
        versaoTela++
        player?.release(); player = null
        area = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(28), dp(20), dp(34))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.rgb(12, 16, 27))
            isFillViewport = true
            addView(area)
        })
        // Title and status line are always the first two children of area; mostrarLogin later
        // inserts the logo above them at index 0.
        texto(titulo, 25f).typeface = Typeface.DEFAULT_BOLD
        status = texto("", 14f).apply { setTextColor(Color.rgb(178, 188, 207)) }
    }

    private fun texto(valor: String, tamanho: Float = 16f): TextView =
        TextView(this).apply {
            text = valor
            textSize = tamanho
            setTextColor(Color.WHITE)
            setPadding(dp(4), dp(9), dp(4), dp(11))
            area.addView(this)
        }

    private fun botao(valor: String, acao: () -> Unit) {
        // The ENTRAR button is recognised by its label and gets the highlighted colour.
        area.addView(botaoCompacto(valor, valor == "ENTRAR", acao).apply { textSize = 14f },
            LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { bottomMargin = dp(10) })
    }

    // Returns the button without adding it, so callers choose its parent and size.
    private fun botaoCompacto(rotulo: String, ativo: Boolean = false, acao: () -> Unit): Button =
        Button(this).apply {
            text = rotulo
            isAllCaps = false
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
            background = painel(if (ativo) Color.rgb(175, 30, 73) else Color.rgb(32, 42, 62))
            // Clears the theme tint so the painel colour shows unchanged.
            backgroundTintList = null
            // Zero minimums let the layout params alone set the height, such as dp(44) for chips
            // and dp(48) for paging buttons.
            minHeight = 0
            minimumHeight = 0
            setOnClickListener { acao() }
        }

    private fun campo(dica: String): EditText =
        EditText(this).apply {
            hint = dica
            setTextColor(Color.WHITE)
            setHintTextColor(Color.rgb(167, 176, 195))
            isSingleLine = true
            backgroundTintList = ColorStateList.valueOf(Color.rgb(71, 84, 111))
            area.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, dp(54)))
        }

    private fun aviso(msg: String) {
        status?.text = msg
    }

    /**
     * Runs trabalho on a plain thread and what it returns on the UI thread, while the screen that
     * started it still shows; a failure's message goes to the status line instead.
     */
    private fun emSegundoPlano(trabalho: () -> () -> Unit) {
        val telaEsperada = versaoTela
        Thread {
            // trabalho returns the UI step as a closure. An exception is turned into a closure
            // that shows its message, so both outcomes take the same path to the UI thread.
            val resultado = try { trabalho() } catch (e: Exception) { { aviso(e.message ?: "Falha de conexão.") } }
            // For example, a catalogue load started at versaoTela 3 is dropped if VOLTAR AO MENU
            // has made it 4 by the time it ends.
            runOnUiThread { if (!isFinishing && versaoTela == telaEsperada) resultado() }
        }.start()
    }

    /**
     * A blocking GET of player_api.php with the account URL-encoded; extra adds the action.
     */
    private fun consultar(base: String, nome: String, chave: String, extra: String = ""): String {
        // Only the user name and password are encoded. base and extra are appended as given, so
        // callers encode their own values, as abrirSerie does with series_id.
        val url = "$base/player_api.php?username=${URLEncoder.encode(nome, "UTF-8")}" +
            "&password=${URLEncoder.encode(chave, "UTF-8")}$extra"
        // execute blocks, so this runs only inside emSegundoPlano threads. use closes the response
        // on every path.
        return http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("IPTV indisponível: HTTP ${resp.code}")
            resp.body?.string() ?: throw Exception("Resposta vazia do IPTV")
        }
    }

    private fun mostrarLogin() {
        // The account is cleared first, so SAIR leaves nothing for the next screens to use.
        servidor = ""; usuario = ""; senha = ""
        tela(getString(R.string.app_name))
        // Index 0 puts the logo above the title and status line that tela added.
        area.addView(ImageView(this).apply { setImageResource(R.drawable.kp_logo) }, 0,
            LinearLayout.LayoutParams(MATCH_PARENT, dp(96)))
        val campoServidor = campo("Servidor (http://endereço:porta)")
        val campoUsuario = campo("Usuário")
        val campoSenha = campo("Senha").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        botao("ENTRAR") {
            entrar(campoServidor.text.toString().trim().trimEnd('/'), campoUsuario.text.toString(),
                campoSenha.text.toString())
        }
        botao("TESTE GRÁTIS") { startActivity(Intent(this, TrialActivity::class.java)) }
    }

    // An empty field sends nothing; the account is kept only when user_info.auth is 1.
    private fun entrar(base: String, nome: String, chave: String) {
        // aviso returns Unit, so this shows the message and leaves without any request.
        if (base.isEmpty() || nome.isEmpty() || chave.isEmpty()) return aviso("Preencha servidor, usuário e senha.")
        aviso("Entrando...")
        emSegundoPlano {
            // Network errors, non-2xx replies and a body that is not JSON all collapse into one
            // message. A reply without user_info yields a null auth.
            val auth = try {
                JSONObject(consultar(base, nome, chave)).optJSONObject("user_info")?.optInt("auth")
            } catch (e: Exception) {
                throw Exception("Não foi possível conectar ao servidor.")
            }
            // Both a null auth and any value other than 1 count as a refusal.
            if (auth != 1) throw Exception("Usuário ou senha inválidos.")
            // The account is stored only inside the UI closure, so a result dropped because the
            // screen changed stores nothing.
            return@emSegundoPlano { servidor = base; usuario = nome; senha = chave; mostrarMenu() }
        }
    }

    private fun mostrarMenu() {
        tela("Olá, $usuario")
        botao("▶  TV AO VIVO") { mostrarCatalogo("live") }
        botao("▶  FILMES") { mostrarCatalogo("vod") }
        botao("▶  SÉRIES") { mostrarCatalogo("series") }
        botao("SAIR") { mostrarLogin() }
    }

    /**
     * Builds the catalogue screen, loads the kind's categories and items on a thread and hands
     * them to CatalogoCarregado on the UI thread.
     */
    fun mostrarCatalogo(tipo: String) {
        tela(
            when (tipo) {
                "live" -> "TV AO VIVO"
                "vod" -> "FILMES"
                else -> "SÉRIES"
            }
        )
        botao("VOLTAR AO MENU") { mostrarMenu() }
        val porPagina = 16
        // Half the screen width after dp(64) of padding and margins, giving two columns. For
        // example, 1080 px at density 3 gives (1080 − 192) / 2 = 444 px.
        val larguraCard = (resources.displayMetrics.widthPixels - dp(64)) / 2
        // These holders are shared by the watcher, the chips and the paging buttons, so all of
        // them see the same category and page. An empty string means every category.
        val categoriaAtual = Ref.ObjectRef<String>().apply { element = "" }
        val pagina = Ref.IntRef()
        val lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val busca = campo("Buscar no catálogo...")
        busca.addTextChangedListener(
            BuscaCatalogo(pagina, lista, this, categoriaAtual, porPagina, tipo, larguraCard)
        )
        val chips = LinearLayout(this)
        area.addView(HorizontalScrollView(this).apply { addView(chips) })
        area.addView(lista)
        aviso("Carregando catálogo...")
        // Each kind needs two actions: one for its categories and one for its items.
        val (acaoCategorias, acaoLista) = when (tipo) {
            "live" -> "get_live_categories" to "get_live_streams"
            "vod" -> "get_vod_categories" to "get_vod_streams"
            else -> "get_series_categories" to "get_series"
        }
        emSegundoPlano {
            // The two requests run one after the other, and any failure in either goes to the
            // status line. Entries in the category array that are not objects are dropped.
            val cats = JSONArray(consultar(servidor, usuario, senha, "&action=$acaoCategorias"))
            val itens = JSONArray(consultar(servidor, usuario, senha, "&action=$acaoLista"))
            val categorias = (0 until cats.length()).mapNotNull { cats.optJSONObject(it) }
            // The returned closure is run, which emSegundoPlano calls on the UI thread only if
            // this catalogue screen is still showing.
            CatalogoCarregado(
                this, tipo, itens, busca, chips, categorias, categoriaAtual, pagina, lista, porPagina, larguraCard
            )::run
        }
    }

    // Lists the episodes by season, seasons in number order and the non-numbers last.
    fun abrirSerie(serie: JSONObject) {
        tela(serie.optString("name", "Série"))
        botao("VOLTAR ÀS SÉRIES") { mostrarCatalogo("series") }
        aviso("Carregando episódios...")
        // Encoded here because consultar appends extra unencoded.
        val id = URLEncoder.encode(serie.optString("series_id"), "UTF-8")
        emSegundoPlano {
            val dados = JSONObject(consultar(servidor, usuario, senha, "&action=get_series_info&series_id=$id"))
            // If the reply has no episodes object, the loop below simply draws no seasons.
            val temporadas = dados.optJSONObject("episodes") ?: JSONObject()
            return@emSegundoPlano {
                aviso("Selecione um episódio")
                // OrdemTemporadas orders the keys. For example, "10", "Especiais", "1", "2" become
                // 1, 2, 10, Especiais.
                temporadas.keys().asSequence().toList()
                    .sortedWith(OrdemTemporadas())
                    .forEach { chave ->
                        texto("TEMPORADA $chave")
                        val arr = temporadas.optJSONArray(chave) ?: JSONArray()
                        val episodios = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                        episodios.forEachIndexed { posicao, episodio ->
                            val acao = TocarEpisodio(this, episodio, serie, chave, episodios, posicao)
                            // An episode without a title is labelled by its 1-based position in
                            // the season, for example "Episódio 3".
                            botao(episodio.optString("title", "Episódio ${posicao + 1}")) { acao() }
                        }
                    }
            }
        }
    }

    // Plays server/caminho/user/pass/id.ext in an ExoPlayer shown on a PlayerView.
    fun tocar(caminho: String, id: String, ext: String, nome: String) {
        // tela also releases any player from a previous screen before this one is created.
        tela(nome)
        // The catalogue calls movies "vod", while the stream path is "movie".
        botao("VOLTAR AO CATÁLOGO") { mostrarCatalogo(if (caminho == "movie") "vod" else caminho) }
        val visualizador = PlayerView(this)
        area.addView(visualizador, LinearLayout.LayoutParams(MATCH_PARENT, dp(260)))
        botao("⛶  TELA CHEIA") { abrirTelaCheia(visualizador) }
        // The user name and password are encoded, while id and ext are inserted as received from
        // the catalogue.
        val url = "$servidor/$caminho/${URLEncoder.encode(usuario, "UTF-8")}/${URLEncoder.encode(senha, "UTF-8")}/$id.$ext"
        player = ExoPlayer.Builder(this).build().also {
            visualizador.player = it
            // DefaultHttpDataSource opens the stream itself, apart from the OkHttp client above,
            // so that client's timeouts and redirect setting do not apply to playback.
            it.setMediaSource(ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory())
                .createMediaSource(MediaItem.fromUri(url)))
            it.prepare()
            it.playWhenReady = true
        }
    }

    // Moves the player into a full-screen dialog, and back to the original view when it closes.
    private fun abrirTelaCheia(original: PlayerView) {
        // Without a current player the tap does nothing.
        val atual = player ?: return
        val dialogo = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val video = PlayerView(this)
        dialogo.setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(botaoCompacto("FECHAR TELA CHEIA") { dialogo.dismiss() }, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)))
            addView(video, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
        // The player is detached from the small view before it is attached to the dialog's view.
        original.player = null
        video.player = atual
        // On close, the player goes back to the small view only if it is still the activity's
        // current one. If tela released it meanwhile, the small view stays empty.
        dialogo.setOnDismissListener { video.player = null; if (player == atual) original.player = atual }
        dialogo.show()
    }

    private fun carregarCapa(url: String, alvo: ImageView) {
        // Only http and https URLs are fetched; otherwise the placeholder icon stays.
        if (!url.startsWith("https://") && !url.startsWith("http://")) return
        // The tag records the latest URL requested for this view. A download that finishes after
        // the view was asked for another URL is discarded by the check below.
        alvo.tag = url
        capas.execute {
            // A failed download or undecodable data gives null, and nothing is shown.
            val imagem = runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
            runOnUiThread { if (imagem != null && alvo.tag == url && !isDestroyed) alvo.setImageBitmap(imagem) }
        }
    }

    /**
     * Static targets of the small callback classes, which pass in the activity and the catalogue's
     * shared holders.
     */
    companion object {
        // The catalogue has loaded. Keeps the items, builds the chips, draws page one.
        fun catalogoCarregado(
            activity: MainActivity, tipo: String, itens: JSONArray, busca: EditText, chips: LinearLayout,
            categorias: List<JSONObject>, categoriaAtual: Ref.ObjectRef<String>, pagina: Ref.IntRef,
            lista: LinearLayout, porPagina: Int, larguraCard: Int
        ) {
            // desenhar reads the items from here, so every later redraw filters this array until
            // another catalogue loads.
            activity.itensCatalogo = itens
            activity.aviso("${itens.length()} conteúdos encontrados")
            montarChips(activity, chips, categorias, categoriaAtual, pagina, busca, lista, porPagina, tipo, larguraCard)
        }

        // A chip was tapped; its category becomes the current one, from the first page.
        fun escolherCategoria(
            categoriaAtual: Ref.ObjectRef<String>, id: String, pagina: Ref.IntRef, busca: EditText,
            chips: LinearLayout, categorias: List<JSONObject>, activity: MainActivity, lista: LinearLayout,
            porPagina: Int, tipo: String, larguraCard: Int
        ) {
            categoriaAtual.element = id
            pagina.element = 0
            montarChips(activity, chips, categorias, categoriaAtual, pagina, busca, lista, porPagina, tipo, larguraCard)
        }

        fun paginaAnterior(
            pagina: Ref.IntRef, busca: String, lista: LinearLayout, activity: MainActivity,
            categoriaAtual: Ref.ObjectRef<String>, porPagina: Int, tipo: String, larguraCard: Int
        ) {
            // desenhar resets a page past the end to 0. The page never goes below 0, because
            // ANTERIOR exists only when the first item shown is not the first overall.
            pagina.element--
            desenhar(lista, activity, categoriaAtual, pagina, porPagina, tipo, larguraCard, busca)
        }

        fun proximaPagina(
            pagina: Ref.IntRef, busca: String, lista: LinearLayout, activity: MainActivity,
            categoriaAtual: Ref.ObjectRef<String>, porPagina: Int, tipo: String, larguraCard: Int
        ) {
            // PRÓXIMA is added only when items remain past the current page.
            pagina.element++
            desenhar(lista, activity, categoriaAtual, pagina, porPagina, tipo, larguraCard, busca)
        }

        // A live or movie card was tapped.
        fun tocarConteudo(
            activity: MainActivity, caminho: String, id: String, ext: String, nome: String
        ) = activity.tocar(caminho, id, ext, nome)

        // An episode's button was tapped.
        fun tocarEpisodio(
            activity: MainActivity, episodio: JSONObject, serie: JSONObject, temporada: String,
            episodios: List<JSONObject>, posicao: Int
        ) = activity.tocar(
            "series",
            episodio.optString("id"),
            episodio.optString("container_extension", "mp4"),
            "${serie.optString("name")} • T$temporada • ${episodio.optString("title", "Episódio ${posicao + 1}")}"
        )

        /**
         * Chips for TODOS and each named category, the current one marked, then the list redrawn
         * with the search text.
         */
        private fun montarChips(
            activity: MainActivity, chips: LinearLayout, categorias: List<JSONObject>,
            categoriaAtual: Ref.ObjectRef<String>, pagina: Ref.IntRef, busca: EditText, lista: LinearLayout,
            porPagina: Int, tipo: String, larguraCard: Int
        ) {
            // The chips are rebuilt on every call, so the ● marker moves to the chosen category.
            chips.removeAllViews()
            val opcoes = listOf("" to "TODOS") + categorias
                .map { it.optString("category_id") to it.optString("category_name") }
                .filter { (id, nome) -> id.isNotBlank() && nome.isNotBlank() }
            for ((id, nome) in opcoes) {
                val ativo = categoriaAtual.element == id
                val acao = EscolherCategoria(
                    categoriaAtual, id, pagina, busca, chips, categorias, activity, lista, porPagina, tipo, larguraCard
                )
                chips.addView(activity.botaoCompacto(if (ativo) "● $nome" else nome, ativo) { acao() },
                    LinearLayout.LayoutParams(WRAP_CONTENT, activity.dp(44)).apply {
                        setMargins(0, activity.dp(5), activity.dp(8), activity.dp(9))
                    })
            }
            // Both the first load and every chip tap end here, so each one redraws the list with
            // the current search text.
            desenhar(lista, activity, categoriaAtual, pagina, porPagina, tipo, larguraCard, busca.text.toString())
        }

        /**
         * Filters the kept items by category and by a case-insensitive part of the name, and shows
         * one page of porPagina cards in two columns, with ANTERIOR / PRÓXIMA when there are more.
         */
        fun desenhar(
            lista: LinearLayout, activity: MainActivity, categoriaAtual: Ref.ObjectRef<String>, pagina: Ref.IntRef,
            porPagina: Int, tipo: String, larguraCard: Int, busca: String
        ) {
            lista.removeAllViews()
            val categoria = categoriaAtual.element
            val consulta = busca.trim()
            // Search is case-insensitive and matches any part of the name. An empty query matches
            // every name, because every string contains "".
            val filtradas = (0 until activity.itensCatalogo.length()).mapNotNull { activity.itensCatalogo.optJSONObject(it) }
                .filter { categoria.isEmpty() || it.optString("category_id") == categoria }
                .filter { it.optString("name").contains(consulta, true) }
            // A page past the end falls back to 0. For example, with page 1 and 7 results, 16 ≥ 7
            // resets it. With no results, 0 ≥ 0 also gives page 0, so inicio and fim are both 0.
            if (pagina.element * porPagina >= filtradas.size) pagina.element = 0
            val inicio = pagina.element * porPagina
            val fim = minOf(inicio + porPagina, filtradas.size)
            lista.addView(TextView(activity).apply {
                // For example, 33 results with 16 per page on page 1 read "33 conteúdos • 17 a
                // 32".
                text = if (filtradas.isEmpty()) "Nenhum conteúdo encontrado." else "${filtradas.size} conteúdos • ${inicio + 1} a $fim"
                setTextColor(Color.rgb(178, 188, 207))
                setPadding(activity.dp(4), activity.dp(7), 0, activity.dp(10))
            })
            val grade = GridLayout(activity).apply { columnCount = 2 }
            lista.addView(grade)
            for (item in filtradas.subList(inicio, fim)) {
                val nome = item.optString("name", "Sem título")
                val card = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    background = activity.painel()
                    setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(8))
                }
                // Series cards open the season list. Other kinds play directly: live uses path
                // "live" with ext "ts", and movies use path "movie" with container_extension,
                // defaulting to "mp4".
                if (tipo == "series") {
                    card.setOnClickListener { activity.abrirSerie(item) }
                } else {
                    val acao = TocarConteudo(
                        activity, if (tipo == "live") "live" else "movie", item.optString("stream_id"),
                        if (tipo == "live") "ts" else item.optString("container_extension", "mp4"), nome
                    )
                    card.setOnClickListener { acao() }
                }
                val capa = ImageView(activity).apply { setImageResource(android.R.drawable.ic_media_play) }
                card.addView(capa, LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(if (tipo == "live") 94 else 172)))
                card.addView(TextView(activity).apply {
                    text = nome; setTextColor(Color.WHITE); maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER
                }, LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(54)))
                grade.addView(card, GridLayout.LayoutParams().apply {
                    width = larguraCard
                    setMargins(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(8))
                })
                // cover is tried first and stream_icon is the fallback. If both are blank,
                // carregarCapa returns at once because the value is not an http URL.
                activity.carregarCapa(item.optString("cover").ifBlank { item.optString("stream_icon") }, capa)
            }
            val paginacao = LinearLayout(activity)
            lista.addView(paginacao)
            if (inicio > 0) {
                // The search text captured here is a snapshot taken at draw time, which the paging
                // buttons reuse.
                val anterior = PaginaAnterior(
                    pagina, busca, lista, activity, categoriaAtual, porPagina, tipo, larguraCard
                )
                paginacao.addView(activity.botaoCompacto("‹ ANTERIOR") { anterior() }, LinearLayout.LayoutParams(0, activity.dp(48), 1f))
            }
            if (fim < filtradas.size) {
                val proxima = ProximaPagina(
                    pagina, busca, lista, activity, categoriaAtual, porPagina, tipo, larguraCard
                )
                paginacao.addView(activity.botaoCompacto("PRÓXIMA ›", true) { proxima() }, LinearLayout.LayoutParams(0, activity.dp(48), 1f))
            }
        }
    }
}
