package com.lordania.app

import java.net.URLEncoder
import org.json.JSONObject

/**
 * As regras do baixador, em um lugar só. Aqui fica (a) como achar o link
 * do vídeo num texto, (b) o formato a pedir ao yt-dlp, (c) a capa, o título e
 * a pasta do arquivo.
 */
object Regras {

    /**
     * The video code must follow the path right away and be at least 6 characters. \S* keeps any
     * query that comes after it.
     */
    private val LINK = Regex(
        "https?://(?:www\\.|m\\.|music\\.)?(?:youtube\\.com/(?:watch\\?\\S*v=|shorts/|live/|embed/)|youtu\\.be/)[\\w\\-]{6,}\\S*",
        RegexOption.IGNORE_CASE
    )
    /**
     * Only the first match counts. The code stops at the first character outside [\w-], such as
     * "&" or "?".
     */
    private val CODIGO = Regex("(?:v=|youtu\\.be/|shorts/|live/|embed/)([\\w\\-]{6,})", RegexOption.IGNORE_CASE)

    /**
     * Formato pedido ao yt-dlp. Primeiro tenta juntar uma trilha de vídeo
     * (h264/avc1, ou então mp4) de até 720p a uma de áudio m4a. Sem isso,
     * aceita "melhor trilha disponível, teto de 720p"; sem 720p, o melhor
     * que houver.
     */
    const val FORMATO_720 =
        "bv*[height<=720][vcodec^=avc1]+ba[ext=m4a]/" +
            "bv*[height<=720][ext=mp4]+ba[ext=m4a]/" +
            "b[height<=720][ext=mp4]/" +
            "bv*[height<=720]+ba/" +
            "b[height<=720]/" +
            "b"

    /** Acha o 1º link de vídeo do YouTube dentro de um texto (ou devolve ''). */
    fun linkDoYoutube(texto: String?): String {
        var t = (texto ?: "").trim()
        if (t.isEmpty()) return ""
        if (Regex("^(?:www\\.|m\\.)?(?:youtube\\.com|youtu\\.be)/", RegexOption.IGNORE_CASE).containsMatchIn(t)) {
            t = "https://$t"
        }
        val m = LINK.find(t) ?: return ""
        // LINK's \S* also takes punctuation stuck to the link in prose, so trailing marks are cut
        // off here. For example, "(youtu.be/abc123)." becomes "youtu.be/abc123".
        return m.value.trimEnd('.', ',', ';', ')', '"', '\'')
    }

    /** Código do vídeo dentro do link ('' se não tiver). */
    fun codigoDoVideo(link: String?): String =
        CODIGO.find(link ?: "")?.groupValues?.get(1) ?: ""

    /** Endereço da capa miniatura do vídeo (ou '' se não tiver código). */
    fun enderecoDaCapa(codigo: String): String =
        if (codigo.isEmpty()) "" else "https://i.ytimg.com/vi/$codigo/mqdefault.jpg"

    /** Endereço para ler o título / autor pelo YouTube (resposta simples, curta). */
    fun enderecoDoTitulo(link: String): String =
        "https://www.youtube.com/oembed?format=json&url=" + URLEncoder.encode(link, "UTF-8")

    /**
     * Lista de opções para o yt-dlp: sem playlist, sem mudar a data do
     * arquivo, no formato FORMATO_720, juntando em mp4 e salvando na pasta
     * com o título (até 100 bytes) como nome.
     */
    fun opcoes(pasta: String): List<Pair<String, String?>> = listOf(
        "--no-playlist" to null,
        "--no-mtime" to null,
        "-f" to FORMATO_720,
        "--merge-output-format" to "mp4",
        "-o" to "$pasta/%(title).100B.%(ext)s"
    )

    /** Traduz o erro em português claro. */
    fun fraseDoErro(texto: String?): String {
        // Lowercasing makes every check case-insensitive. Branch order matters: rate limits win
        // over "unavailable", and both win over network words.
        val e = (texto ?: "").lowercase()
        return when {
            "not a bot" in e || "429" in e ->
                "O YouTube pediu para esperar um pouco. Tente de novo daqui a alguns minutos."
            "private video" in e -> "Este vídeo é particular. Só quem é dono dele consegue ver."
            "confirm your age" in e -> "Este vídeo é só para maiores e o YouTube não deixa baixar."
            "unavailable" in e || "not available" in e || "removed" in e ->
                "Este vídeo não está mais disponível no YouTube."
            "unable to download webpage" in e || "timed out" in e || "network" in e ||
                "connection" in e || "resolve host" in e ->
                "Sem internet agora. Confira a internet e tente de novo."
            else -> "Não consegui baixar este vídeo. Tente de novo daqui a pouco."
        }
    }

    /** Lê title + author_name da resposta do YouTube. Devolve pares vazios se falhar. */
    fun lerTitulo(json: String?): Pair<String, String> = try {
        // A null becomes "", which JSONObject rejects, so it ends in the empty pair.
        val o = JSONObject(json ?: "")
        o.optString("title", "").trim() to o.optString("author_name", "").trim()
    } catch (_: Exception) {
        "" to ""
    }
}
