package com.lordania.app

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

// A tela do aplicativo de baixar vídeos.
class Principal : Activity() {

    // O que aparece na tela (montada na mão, peça por peça).
    private lateinit var convite: TextView      // a instrução do início
    private lateinit var cartao: LinearLayout   // aparece quando chega um vídeo
    private lateinit var capa: ImageView
    private lateinit var titulo: TextView
    private lateinit var canal: TextView
    private lateinit var botao: Button          // o BAIXAR
    private lateinit var barra: ProgressBar
    private lateinit var estado: TextView       // conversa o que está acontecendo
    private lateinit var assistir: Button       // aparece quando o vídeo está pronto

    private val principal = Handler(Looper.getMainLooper())
    private var link = ""              // o endereço que está na mesa
    private var ultimoVideo: Uri? = null
    private var baixando = false

    // Fica em `true` quando o baixador terminou de arrumar
    // tudo. Enquanto está `false`, a tela avisa para aguardar.
    @Volatile private var pronto = false

    override fun onCreate(salvo: Bundle?) {
        super.onCreate(salvo)
        montarTela()
        prepararOBaixador()
        receber(intent)
    }

    // Caso o usuário compartilhe OUTRO vídeo com o app já
    // aberto, a tela chega por aqui e senta o novo vídeo.
    override fun onNewIntent(novo: Intent) {
        super.onNewIntent(novo)
        // Stores the newest share as the activity's intent, so later getIntent() calls don't
        // return the first one.
        setIntent(novo)
        receber(novo)
    }

    // Voltar ao foco (sem o app já estar com um vídeo na
    // mesa e sem estar baixando) lê a lousa de transferência
    // (área de transferência) — se tiver um endereço do
    // YouTube lá, senta na mesa, sem precisar compartilhar
    // de novo.
    override fun onWindowFocusChanged(temFoco: Boolean) {
        super.onWindowFocusChanged(temFoco)
        // The clipboard is read on gaining focus because newer Android versions let only the
        // focused app read it. Nothing is read while a download runs, so the link cannot change
        // mid-download.
        if (temFoco && !baixando) {
            val copiado = try {
                val lousa = getSystemService(Context.CLIPBOARD_SERVICE)
                    as ClipboardManager
                // Only the first clip item is checked. Any failure reading the clipboard is
                // treated as an empty clipboard.
                lousa.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString()
            } catch (_: Exception) { null }

            val endereco = Regras.linkDoYoutube(copiado)
            // The clipboard only fills an empty table. Once a video has been shared or copied,
            // later clipboard contents never replace it.
            if (endereco.isNotEmpty() && endereco != link && link.isEmpty()) {
                mostrarVideo(endereco)
            }
        }
    }

    // Lê o compartilhamento que abriu (ou reabriu) o app.
    private fun receber(entrada: Intent?) {
        // Opening from the launcher arrives without ACTION_SEND and changes nothing.
        if (entrada == null || entrada.action != Intent.ACTION_SEND) return
        val endereco = Regras.linkDoYoutube(entrada.getStringExtra(Intent.EXTRA_TEXT))
        // A valid link shared during a download is ignored without a message. A non-YouTube share
        // always gets the warning.
        if (endereco.isNotEmpty() && !baixando) {
            mostrarVideo(endereco)
        } else if (endereco.isEmpty()) {
            estado.text = "Isso não é um vídeo do YouTube."
        }
    }

    /**
     * The result is truncated, not rounded. For example, 28.dp at density 2.75 gives 77 px.
     */
    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density).toInt()

    // Desenha a tela na mão, peça por peça.
    private fun montarTela() {
        // Não deixa a tela apagar enquanto o vídeo baixa.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val fundo = Color.parseColor("#f8fafc")
        val tinta = Color.parseColor("#0f172a")

        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp, 28.dp, 20.dp, 28.dp)
            setBackgroundColor(fundo)
            gravity = Gravity.CENTER_HORIZONTAL
        }

        // Título grande, no alto.
        raiz.addView(TextView(this).apply {
            text = "Baixar vídeo do YouTube"
            textSize = 26f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(tinta)
            gravity = Gravity.CENTER
        })

        // O convite: o que a pessoa tem que fazer primeiro.
        convite = TextView(this).apply {
            text = "No YouTube, toque em Compartilhar " +
                "e escolha \"Baixar Vídeos\".\nO vídeo aparece aqui."
            textSize = 18f
            setTextColor(tinta)
            gravity = Gravity.CENTER
            setPadding(0, 10.dp, 0, 16.dp)
        }
        raiz.addView(convite)

        // O cartão do vídeo — escondido até o vídeo chegar.
        cartao = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(14.dp, 14.dp, 14.dp, 14.dp)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = 14.dp.toFloat()
                setStroke(2.dp, Color.parseColor("#cbd5e1"))
            }
            visibility = View.GONE
        }
        cartao.addView(TextView(this).apply {
            text = "Este é o vídeo?"
            textSize = 15f
            setTextColor(Color.parseColor("#475569"))
        })
        capa = ImageView(this).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(0, 8.dp, 0, 8.dp)
        }
        cartao.addView(capa, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        titulo = TextView(this).apply {
            textSize = 19f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(tinta)
        }
        canal = TextView(this).apply {
            textSize = 15f
            setTextColor(Color.parseColor("#475569"))
        }
        cartao.addView(titulo)
        cartao.addView(canal)
        raiz.addView(cartao, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        // O grande BAIXAR — escondido até chegar um vídeo.
        botao = Button(this).apply {
            text = "BAIXAR"
            textSize = 26f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(Color.WHITE)
            isAllCaps = false
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#16a34a"))
                cornerRadius = 14.dp.toFloat()
            }
            visibility = View.GONE
            setOnClickListener { baixar() }
        }
        raiz.addView(botao, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 72.dp
        ).apply { topMargin = 16.dp })

        // A barrinha que anda enquanto o vídeo desce.
        barra = ProgressBar(
            this, null, android.R.attr.progressBarStyleHorizontal
        ).apply {
            max = 100
            visibility = View.GONE
        }
        raiz.addView(barra, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 28.dp
        ).apply { topMargin = 16.dp })

        // A área que conversa: o que está acontecendo agora.
        estado = TextView(this).apply {
            textSize = 18f
            setTextColor(tinta)
            gravity = Gravity.CENTER
            setPadding(0, 8.dp, 0, 8.dp)
        }
        raiz.addView(estado)

        // Apagado até o vídeo estar baixado.
        assistir = Button(this).apply {
            text = "ASSISTIR O VÍDEO"
            textSize = 20f
            visibility = View.GONE
            // Does nothing until a download has produced a gallery address.
            setOnClickListener { ultimoVideo?.let(::abrir) }
        }
        raiz.addView(assistir, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 60.dp
        ))

        val rolagem = ScrollView(this).apply {
            setBackgroundColor(fundo)
            addView(raiz)
        }
        setContentView(rolagem)
    }

    // Um vídeo chegou (ou foi trocado): senta ele na mesa e
    // busca o título dele, a miniatura e o canal para a
    // pessoa conferir se é o clipe certo.
    private fun mostrarVideo(endereco: String) {
        link = endereco
        convite.visibility = View.GONE
        cartao.visibility = View.VISIBLE
        botao.visibility = View.VISIBLE
        // After a finished download the button is disabled and reads "Baixado!", so a new video
        // has to switch it back on.
        botao.isEnabled = true
        botao.text = "BAIXAR"
        assistir.visibility = View.GONE
        barra.visibility = View.GONE
        titulo.text = "Procurando o vídeo..."
        canal.text = ""
        capa.setImageDrawable(null)
        estado.text = ""

        // Busca os dados na internet, fora da linha da tela.
        thread {
            val (tit, can) = buscarTitulo(endereco)
            val imagem = try {
                URL(
                    Regras.enderecoDaCapa(Regras.codigoDoVideo(endereco))
                ).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (_: Exception) { null }
            principal.post {
                // The fetch can finish after another video has been shared. Results for an old
                // address are dropped so they don't overwrite the current card.
                if (link != endereco) return@post // a pessoa já trocou o vídeo
                titulo.text = tit.ifEmpty { "Vídeo do YouTube" }
                canal.text = can
                if (imagem != null) capa.setImageBitmap(imagem)
            }
        }
    }

    // Pergunta o título e o canal do vídeo.
    private fun buscarTitulo(endereco: String): Pair<String, String> = try {
        val conexao = URL(Regras.enderecoDoTitulo(endereco))
            .openConnection() as HttpURLConnection
        // Connect and read each give up after 10 s. Any failure yields an empty pair, and the card
        // then falls back to "Vídeo do YouTube".
        conexao.connectTimeout = 10_000
        conexao.readTimeout = 10_000
        val texto = conexao.inputStream.bufferedReader().use { it.readText() }
        Regras.lerTitulo(texto)
    } catch (_: Exception) {
        Pair("", "") // sem internet, volta vazio.
    }

    // Arruma o baixador assim que o app abre (liga os dois
    // motores). Até isso acabar, o BAIXAR só pede para
    // esperar um instante.
    private fun prepararOBaixador() {
        thread {
            try {
                // Both engines must initialise before pronto is set. If either throws, pronto
                // stays false and BAIXAR keeps asking the user to wait.
                YoutubeDL.getInstance().init(applicationContext)
                FFmpeg.getInstance().init(applicationContext)
                // This is set before the update runs, so BAIXAR works while the update is still in
                // progress. It is written on this thread and read on the main thread, which is why
                // the field is @Volatile.
                pronto = true

                // Atualiza o motor do YouTube dentro do app
                // no máximo uma vez por dia. Se não der
                // (internet ruim etc.), segue mesmo assim.
                val jeito = getSharedPreferences("baixar", MODE_PRIVATE)
                // Day number counts whole UTC days since the epoch. For example, 1_700_000_000_000
                // ms / 86_400_000 = 19675, so every launch that day compares against 19675. The
                // day changes at UTC midnight, not local midnight.
                val hoje = System.currentTimeMillis() / 86_400_000L
                // The day is only stored after a successful update. A failed update is tried again
                // on the next launch, even on the same day.
                if (jeito.getLong("atualizado", -1L) != hoje) {
                    try {
                        YoutubeDL.getInstance().updateYoutubeDL(
                            applicationContext,
                            YoutubeDL.UpdateChannel.STABLE
                        )
                        jeito.edit().putLong("atualizado", hoje).apply()
                    } catch (_: Exception) { }
                }
            } catch (erro: Exception) {
                principal.post {
                    estado.text =
                        "Não consegui preparar o aplicativo. " +
                        "Feche e abra de novo."
                }
            }
        }
    }

    // Apertou o BAIXAR: pega o vídeo para valer.
    private fun baixar() {
        if (link.isEmpty() || baixando) return
        if (!pronto) {
            estado.text = "Preparando... espere um instante e toque de novo."
            return
        }
        // Em aparelho velho ainda é preciso licença para
        // guardar na galeria; pede e, quem autoriza, refaz
        // o clique sozinho (onRequestPermissionsResult).
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1
            )
            return
        }
        baixando = true
        // The thread works on this copy of the link, so it doesn't read the field from off the
        // main thread.
        val alvo = link
        botao.isEnabled = false
        botao.text = "Baixando..."
        barra.visibility = View.VISIBLE
        barra.progress = 0
        estado.text = "Começando..."

        thread {
            val pasta = File(getExternalFilesDir(null), "baixando")
            // Leftovers from an earlier failed run are removed first. Otherwise an old .mp4 could
            // be picked up below as if it were this download.
            pasta.deleteRecursively()
            pasta.mkdirs()

            var erro: String? = null
            var destino: Uri? = null
            try {
                val pedido = YoutubeDLRequest(alvo).apply {
                    for ((opcao, valor) in Regras.opcoes(pasta.absolutePath)) {
                        // A null value adds the option as a bare flag, with no argument.
                        if (valor == null) addOption(opcao)
                        else addOption(opcao, valor)
                    }
                }
                // A cada pedacinho baixado, a barra anda e
                // o estado conta o andamento.
                YoutubeDL.getInstance().execute(pedido, "baixar") {
                    progresso, segundos, _ ->
                    principal.post {
                        // A negative progress means the amount is unknown. The bar keeps its last
                        // value and the text drops the percentage.
                        if (progresso >= 0) barra.progress = progresso.toInt()
                        estado.text = if (progresso >= 0) {
                            "Baixando... ${progresso.toInt()}%" +
                                if (segundos > 0) "  faltam ${segundos}s" else ""
                        } else {
                            "Baixando..."
                        }
                    }
                }

                // The newest .mp4 in the folder is taken as the result. If there is none, the
                // exception sends the flow to the error message like any other failure.
                val arquivo = pasta.listFiles()
                    ?.filter { it.isFile && it.name.endsWith(".mp4") }
                    ?.maxByOrNull { it.lastModified() }
                    ?: throw IllegalStateException(
                        "o vídeo não apareceu na pasta"
                    )

                principal.post { estado.text = "Guardando na Galeria..." }
                destino = guardarNaGaleria(arquivo)
                // The working folder is only removed on success. After a failure it stays until
                // the next download clears it.
                pasta.deleteRecursively()
            } catch (e: Exception) {
                erro = Regras.fraseDoErro(e.message)
            }

            principal.post {
                // Posted after execute returns, so it runs after every queued progress update. The
                // final text is never overwritten by a late percentage.
                baixando = false
                if (erro != null) {
                    botao.isEnabled = true
                    botao.text = "TENTAR DE NOVO"
                    barra.visibility = View.GONE
                    estado.text = erro
                } else {
                    barra.progress = 100
                    botao.text = "Baixado!"
                    estado.text =
                        "Pronto! O vídeo está na Galeria, " +
                        "na pasta \"Vídeos do YouTube\".\n" +
                        "Para baixar outro, é só compartilhar de novo."
                    ultimoVideo = destino
                    assistir.visibility =
                        if (destino != null) View.VISIBLE else View.GONE
                }
            }
        }
    }

    // Resposta à licença de guardar arquivo (aparelhos
    // velhos): com licença, baixa; sem ela, avisa.
    override fun onRequestPermissionsResult(
        codigo: Int, permissoes: Array<out String>, resultados: IntArray
    ) {
        super.onRequestPermissionsResult(codigo, permissoes, resultados)
        // An empty result array, as happens when the request is interrupted, counts as a denial.
        // On a grant, baixar() runs all its checks again.
        if (resultados.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            baixar()
        } else {
            estado.text = "Sem a permissão, o vídeo não tem onde ser guardado."
        }
    }

    // Guarda o arquivo na Galeria (pasta Movies/Vídeos do
    // YouTube) e devolve o endereço dele lá, para abrir o
    // player em seguida.
    private fun guardarNaGaleria(arquivo: File): Uri? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val dados = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, arquivo.name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(
                    MediaStore.Video.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_MOVIES + "/Vídeos do YouTube"
                )
                // IS_PENDING = 1 hides the entry from other apps while the bytes are copied.
                // Setting it back to 0 below publishes it.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val destino = contentResolver.insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dados
            ) ?: throw IOException("a Galeria não criou o arquivo")
            try {
                contentResolver.openOutputStream(destino)?.use { saida ->
                    arquivo.inputStream().use { it.copyTo(saida) }
                } ?: throw IOException("a Galeria não abriu o arquivo")
            } catch (e: Exception) {
                // A failed copy removes the hidden entry, so no empty or orphan video is left.
                contentResolver.delete(destino, null, null)
                throw e
            }
            dados.clear()
            dados.put(MediaStore.Video.Media.IS_PENDING, 0)
            contentResolver.update(destino, dados, null, null)
            return destino
        } else {
            // Aparelhos até o Android 9: a pasta pública
            // direta, e a galeria avisada do novo arquivo.
            @Suppress("DEPRECATION")
            val pasta = File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES
                ), "Vídeos do YouTube"
            )
            pasta.mkdirs()
            val destino = File(pasta, arquivo.name)
            // A file with the same name already in the public folder is replaced.
            arquivo.copyTo(destino, overwrite = true)
            val dados = ContentValues().apply {
                put(MediaStore.Video.Media.DATA, destino.absolutePath)
                put(MediaStore.Video.Media.DISPLAY_NAME, destino.name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            }
            val guardado = try {
                contentResolver.insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, dados
                )
            } catch (_: Exception) { null }
            // If the media database rejects the insert, a scan still makes the file appear in the
            // gallery. The null return keeps ASSISTIR hidden.
            if (guardado == null) {
                MediaScannerConnection.scanFile(
                    this, arrayOf(destino.absolutePath),
                    arrayOf("video/mp4"), null
                )
            }
            return guardado
        }
    }

    // Abre o player de vídeo do celular com o vídeo pronto.
    private fun abrir(endereco: Uri) {
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(endereco, "video/mp4")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (_: Exception) {
            estado.text =
                "Abra a Galeria: o vídeo está na pasta " +
                "\"Vídeos do YouTube\"."
        }
    }
}
