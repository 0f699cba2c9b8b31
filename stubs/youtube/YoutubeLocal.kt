// Stand-in for YouTube, which no machine here reaches: a small HTTPS server on 127.0.0.1:443 that answers
// oEmbed, thumbnails (i.ytimg.com) and videos (watch?v=) from videos.tsv beside it. The hosts file and the
// key store beside it point YouTube's names at this machine (see pom.xml's argLine and the README).
package youtube

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object YoutubeLocal {
    const val PASTA = "stubs/youtube"

    class Video(val codigo: String, val resposta: Int, val bytes: Int, val titulo: String, val canal: String, val erro: String)

    val videos: Map<String, Video> = File("$PASTA/videos.tsv").readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split('\t') }
        .associate { c -> c[0] to Video(c[0], c[1].toInt(), c[2].toInt(), c[3], c[4], c[5]) }

    // O código que não está na lista é de um vídeo que saiu do ar.
    private fun video(codigo: String) = videos[codigo]
        ?: Video(codigo, 404, 0, "", "", "Video unavailable. This video has been removed by the uploader")

    private val CODIGO = Regex("(?:v=|youtu\\.be/|shorts/|live/|embed/)([\\w\\-]+)")

    // Os bytes do vídeo: o código repetido até o tamanho da lista.
    fun bytesDo(video: Video): ByteArray {
        val padrao = video.codigo.toByteArray()
        return ByteArray(video.bytes) { padrao[it % padrao.size] }
    }

    /** Liga o servidor; se a porta já está atendida (segunda vez na mesma JVM), deixa como está. */
    fun ligar() {
        val servidor = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        } catch (_: BindException) {
            return
        }
        val chaves = KeyStore.getInstance("PKCS12")
        FileInputStream("$PASTA/youtube.p12").use { chaves.load(it, "youtube".toCharArray()) }
        val gerente = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        gerente.init(chaves, "youtube".toCharArray())
        val ssl = SSLContext.getInstance("TLS").apply { init(gerente.keyManagers, null, null) }
        servidor.httpsConfigurator = HttpsConfigurator(ssl)
        servidor.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        servidor.createContext("/") { troca -> troca.use { atender(it) } }
        servidor.start()
    }

    private fun atender(troca: HttpExchange) {
        val caminho = troca.requestURI.path
        val pedido = URLDecoder.decode(troca.requestURI.rawQuery ?: "", "UTF-8")
        val video = video(CODIGO.find(pedido)?.groupValues?.get(1) ?: "")
        when {
            caminho.startsWith("/vi/") -> responder(troca, 200, "image/jpeg", capa())
            video.resposta != 200 -> responder(troca, video.resposta, "text/plain", video.erro.toByteArray())
            caminho == "/oembed" -> responder(
                troca, 200, "application/json",
                JSONObject().put("title", video.titulo).put("author_name", video.canal).toString().toByteArray()
            )
            caminho == "/watch" -> responder(troca, 200, "video/mp4", bytesDo(video))
            else -> responder(troca, 404, "text/plain", "Not Found".toByteArray())
        }
    }

    private fun responder(troca: HttpExchange, resposta: Int, tipo: String, corpo: ByteArray) {
        troca.responseHeaders.add("Content-Type", tipo)
        troca.sendResponseHeaders(resposta, corpo.size.toLong())
        troca.responseBody.write(corpo)
    }

    // Uma capa lisa, vermelha, do tamanho da mqdefault.
    private fun capa(): ByteArray = ByteArrayOutputStream().also { saida ->
        val imagem = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
        imagem.graphics.apply { color = java.awt.Color(0xcc, 0x22, 0x22); fillRect(0, 0, 320, 180) }
        ImageIO.write(imagem, "jpg", saida)
    }.toByteArray()
}
