// Stand-in for youtubedl-android's YoutubeDL (com.yausername.youtubedl_android). The real package is
// served only as an Android AAR that needs Google's androidx artifacts (not served here) and runs a
// Python and yt-dlp built for Android, which the JVM cannot run. Only the members that Principal calls;
// execute does what yt-dlp does for it: the title, the bytes with progress, the -o template, the errors.
package com.yausername.youtubedl_android

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object YoutubeDL {
    enum class UpdateChannel { STABLE }

    @JvmStatic fun getInstance() = this

    // Nada a desempacotar nem a atualizar: o substituto não traz Python nem yt-dlp.
    fun init(context: Context) {}

    fun updateYoutubeDL(context: Context, updateChannel: UpdateChannel) {}

    // Como o extrator do yt-dlp: o código vem depois de v=, youtu.be/, shorts/, live/ ou embed/.
    private val CODIGO = Regex("(?:v=|youtu\\.be/|shorts/|live/|embed/)([\\w\\-]+)")

    fun execute(request: YoutubeDLRequest, processId: String?, callback: (Float, Long, String) -> Unit) {
        val codigo = CODIGO.find(request.url)?.groupValues?.get(1)
            ?: throw IOException("ERROR: Unsupported URL: ${request.url}")
        val pagina = abrir("https://www.youtube.com/watch?v=$codigo", codigo)
        val titulo = abrir(
            "https://www.youtube.com/oembed?format=json&url=" +
                URLEncoder.encode("https://www.youtube.com/watch?v=$codigo", "UTF-8"), codigo
        ).inputStream.bufferedReader().use { JSONObject(it.readText()).getString("title") }

        // %(title).100B: o título sem "/" e com no máximo 100 bytes, sem partir um caractere.
        var nome = titulo.replace('/', '_')
        while (nome.toByteArray().size > 100) nome = nome.substring(0, nome.offsetByCodePoints(nome.length, -1))
        val arquivo = File(
            request.opcoes["-o"]!!.replace("%(title).100B", nome)
                .replace("%(ext)s", request.opcoes["--merge-output-format"] ?: "mp4")
        )
        arquivo.parentFile?.mkdirs()

        val total = pagina.contentLengthLong
        val inicio = System.nanoTime()
        var lidos = 0L
        pagina.inputStream.use { entrada ->
            arquivo.outputStream().use { saida ->
                val pedaco = ByteArray(16 * 1024)
                while (true) {
                    val n = entrada.read(pedaco)
                    if (n < 0) break
                    saida.write(pedaco, 0, n)
                    lidos += n
                    val porSegundo = lidos * 1e9 / (System.nanoTime() - inicio)
                    val faltam = if (total > 0) ((total - lidos) / porSegundo).toLong() else -1L
                    val porcento = if (total > 0) lidos * 100f / total else -1f
                    callback(porcento, faltam, "[download] $porcento% of $total bytes, ETA ${faltam}s")
                }
            }
        }
    }

    // Abre o endereço; um erro HTTP vira o erro do yt-dlp com o texto do servidor.
    private fun abrir(endereco: String, codigo: String): HttpURLConnection {
        val conexao = URL(endereco).openConnection() as HttpURLConnection
        val resposta = try {
            conexao.responseCode
        } catch (e: IOException) {
            throw IOException("ERROR: Unable to download webpage: $e", e)
        }
        if (resposta >= 400) {
            val texto = conexao.errorStream?.bufferedReader()?.use { it.readText() } ?: "HTTP Error $resposta"
            throw IOException("ERROR: [youtube] $codigo: $texto")
        }
        return conexao
    }
}
