/*
 * Checks a remote JSON endpoint at most once an hour for a newer build and, if one is found, shows
 * an update dialog on the activity's UI thread. verificar gates on the last successful check time
 * and an atomic in-flight flag, then runs the HTTP request on a new thread. It compares version
 * codes with the installed package and accepts the download link only if it is an HTTPS .apk path
 * on the fixed update host. Clearing the flag in finally means a failed check never blocks later
 * ones.
 */
package shop.killerplay.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object AppUpdateChecker {

    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private const val INTERVALO = 60 * 60 * 1000L

    /**
     * Written only after a 200 response parses, so failed checks leave it unchanged and the next
     * call retries; volatile because the worker thread writes it and callers read it.
     */
    @Volatile
    private var ultimaConsulta: Long = 0L

    private val consultando = AtomicBoolean(false)

    fun verificar(activity: Activity) {
        val agora = System.currentTimeMillis()
        if (agora - ultimaConsulta < INTERVALO) return
        // A call made while a check is in flight loses the compare-and-set and returns at once.
        if (!consultando.compareAndSet(false, true)) return

        Thread {
            var conexao: HttpURLConnection? = null
            try {
                conexao = (URL("https://api.updates.example/api/app/atualizacao")
                    .openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000
                    readTimeout = 5000
                    // A redirect is not followed, so its non-200 code ends the check here.
                    instanceFollowRedirects = false
                    setRequestProperty("Accept", "application/json")
                }
                if (conexao.responseCode != HttpURLConnection.HTTP_OK) return@Thread

                val dados = JSONObject(
                    conexao.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                )
                ultimaConsulta = System.currentTimeMillis()

                val nome = dados.optString("versionName", "")
                val versaoNova = dados.optInt("versionCode", 0)
                val url = dados.optString("apkUrl", "")
                val novidades = dados.optString("novidades", "")
                val minima = dados.optInt("minVersionCode", 0)

                val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
                val instalada = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    info.versionCode
                }
                // Missing fields default to 0 or empty, so a response without versionCode or
                // apkUrl never shows the dialog.
                if (versaoNova <= instalada || url.isBlank()) return@Thread

                val destino = Uri.parse(url)
                if (destino.scheme != "https" || destino.host != "updates.example") return@Thread
                if (destino.encodedPath?.startsWith("/downloads/") != true) return@Thread
                if (destino.encodedPath?.endsWith(".apk") != true ||
                    destino.encodedQuery != null ||
                    destino.encodedFragment != null
                ) return@Thread

                // Example: installed 10 and minVersionCode 12 give a mandatory dialog with no
                // DEPOIS button that cannot be cancelled; minVersionCode 0 never makes it
                // mandatory.
                val obrigatoria = minima > instalada
                activity.runOnUiThread {
                    // The activity may have closed while the request ran, so the dialog is skipped
                    // then.
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    val texto = buildString {
                        append("Uma nova versão do APLICATIVO EXEMPLO está disponível: ").append(nome)
                        if (novidades.isNotBlank()) append("\n\nNovidades:\n").append(novidades)
                    }
                    val janela = AlertDialog.Builder(activity)
                        .setTitle(if (obrigatoria) "Atualização necessária" else "Nova atualização disponível")
                        .setMessage(texto)
                        .setPositiveButton("ATUALIZAR AGORA") { _, _ ->
                            activity.startActivity(Intent(Intent.ACTION_VIEW, destino))
                        }
                    if (!obrigatoria) janela.setNegativeButton("DEPOIS", null)
                    janela.setCancelable(!obrigatoria).show()
                }
            } catch (e: Exception) {
                // falhas na consulta são ignoradas; a próxima chamada tenta de novo
            } finally {
                conexao?.disconnect()
                consultando.set(false)
            }
        }.start()
    }
}
