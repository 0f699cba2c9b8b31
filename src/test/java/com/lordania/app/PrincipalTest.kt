/*
 * Drives the Principal screen end to end under Robolectric against the HTTPS server that
 * YoutubeLocal.ligar starts, which answers from its video list. Each test opens the activity
 * through the manifest, by a launcher or share intent, and waits on the main looper. It then reads
 * the screen's private fields by reflection (campo) and checks the ContentResolver writes recorded
 * by the shadow. The helpers mostrar and baixar fix the needed order of calls: wait for the
 * downloader and the card before tapping, then wait for the private flag baixando to drop before
 * asserting.
 */
package com.lordania.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import youtube.YoutubeLocal

@RunWith(RobolectricTestRunner::class)
class PrincipalTest {
    /**
     * getValue throws if the code is missing from the server's list, so these two codes must stay
     * in that list.
     */
    private val receita = YoutubeLocal.videos.getValue("abc123xyz")
    private val viola = YoutubeLocal.videos.getValue("Vi0la-caipira")

    @Before
    fun ligar() = YoutubeLocal.ligar()

    /**
     * Reads a private TextView field by name through campo, so renaming a field in Principal
     * breaks the tests at run time.
     */
    private fun Principal.texto(nome: String) = campo<TextView>(nome).text.toString()

    /**
     * The content URI that the first MediaStore insert is expected to return (row 1). The tests
     * register their output streams on it and compare the player's data with it.
     */
    private val galeria1 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build()

    /** Compartilha o texto e espera o cartão e o baixador ficarem prontos. */
    private fun mostrar(texto: String) = abrir(compartilhar(texto)).also { controle ->
        val tela = controle.get()
        // Both conditions are needed: preparado only says the downloader stored its update day,
        // while the card is filled later by background work that posts to the main looper.
        esperar { tela.preparado() && tela.texto("titulo") != "Procurando o vídeo..." }
    }

    private fun baixar(tela: Principal) {
        tela.campo<Button>("botao").performClick()
        // Relies on the click having set baixando to true before esperar first checks it;
        // otherwise the wait would end at once.
        esperar { !tela.campo<Boolean>("baixando") }
    }

    @Test
    fun doLancadorMostraOConviteSemCartaoEPreparaOBaixador() {
        val tela = abrir(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get()
        val tudo = textos(tela.window.decorView)
        // The heading and the invite text must both be visible.
        assertTrue(tudo.containsAll(listOf("Baixar vídeo do YouTube", tela.texto("convite"))))
        assertTrue("\"Baixar Vídeos\"" in tela.texto("convite"))
        // textos shows buttons as "[text]", so no visible button and no card question may appear
        // before a link arrives.
        assertFalse(tudo.any { it.startsWith("[") || it == "Este é o vídeo?" })

        esperar { tela.preparado() }
        assertTrue(tela.campo<Boolean>("pronto"))
        // The stored value is a day count since the epoch: for example, 1_700_000_000_000 ms /
        // 86_400_000 gives 19675.
        assertEquals(
            System.currentTimeMillis() / 86_400_000L,
            tela.getSharedPreferences("baixar", Context.MODE_PRIVATE).getLong("atualizado", -1L)
        )
    }

    @Test
    fun textoSemLinkDoYoutubeAvisa() {
        // A link to another host counts as no link: the screen shows the warning and keeps the
        // card hidden.
        val tela = abrir(compartilhar("olha que receita boa: https://example.com/pao")).get()
        assertEquals("Isso não é um vídeo do YouTube.", tela.texto("estado"))
        assertEquals(View.GONE, tela.campo<LinearLayout>("cartao").visibility)
    }

    @Test
    fun linkCompartilhadoMostraOCartaoEUmSegundoOTroca() {
        // The link is taken from inside the parentheses, without the trailing ")." characters.
        val controle = mostrar("Olha isso (https://youtu.be/${receita.codigo}).")
        val tela = controle.get()
        assertEquals(receita.titulo, tela.texto("titulo"))
        assertEquals(receita.canal, tela.texto("canal"))
        assertTrue(tela.campo<ImageView>("capa").drawable is BitmapDrawable)
        assertEquals(View.VISIBLE, tela.campo<Button>("botao").visibility)

        // Com o app aberto, o Android entrega o novo compartilhamento a onNewIntent (singleTask).
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, tela.packageManager.getActivityInfo(tela.componentName, 0).launchMode)
        // The new link carries an extra &t=3 parameter; the card must still switch to the second
        // video's title and channel.
        controle.newIntent(compartilhar("https://www.youtube.com/watch?v=${viola.codigo}&t=3"))
        esperar { tela.texto("titulo") == viola.titulo }
        assertEquals(viola.canal, tela.texto("canal"))
    }

    @Test
    fun linkCopiadoEncheOCartaoVazioMasNaoTrocaOutro() {
        val controle = abrir(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        val tela = controle.get()
        val lousa = tela.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        lousa.setPrimaryClip(ClipData.newPlainText("", "youtube.com/watch?v=${receita.codigo}"))
        controle.windowFocusChanged(true)
        esperar { tela.texto("titulo") == receita.titulo }

        lousa.setPrimaryClip(ClipData.newPlainText("", "https://youtu.be/${viola.codigo}"))
        // Losing and regaining focus rereads the clipboard, but a filled card must keep its first
        // video.
        controle.windowFocusChanged(false).windowFocusChanged(true)
        // Runs the main looper once, so any work posted by the focus change has finished before
        // the assertions.
        esperar { true }
        assertEquals(receita.titulo, tela.texto("titulo"))
        assertEquals("https://youtube.com/watch?v=${receita.codigo}", tela.campo<String>("link"))
    }

    @Test
    fun videoParticularFicaComOTituloDeReserva() {
        // The server's answer for this code gives no oEmbed title, so the card falls back to the
        // generic title and an empty channel.
        val tela = mostrar("https://youtu.be/particular1").get()
        assertEquals("Vídeo do YouTube", tela.texto("titulo"))
        assertEquals("", tela.texto("canal"))
    }

    @Test
    fun baixarGuardaNaGaleriaEAssistirAbreOPlayer() {
        val tela = mostrar("https://youtu.be/${viola.codigo}").get()
        val gravado = ByteArrayOutputStream()
        val resolvedor = shadowOf(tela.contentResolver)
        // Every byte written to the Galeria row lands in gravado, so it can be compared with the
        // served bytes.
        resolvedor.registerOutputStreamSupplier(galeria1) { gravado }
        baixar(tela)

        // O título tem 112 bytes: fica com 99, sem partir o "á", e a "/" sai do nome.
        val nome = "Coração do sertão: as mais lindas modas de viola caipira_sertaneja de todos os tempos, ao vivo j.mp4"
        // Exactly one MediaStore row is inserted per download.
        val novo = resolvedor.insertStatements.single().contentValues
        assertEquals(nome, novo.getAsString(MediaStore.Video.Media.DISPLAY_NAME))
        assertEquals("video/mp4", novo.getAsString(MediaStore.Video.Media.MIME_TYPE))
        assertEquals("Movies/Vídeos do YouTube", novo.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
        // The row is inserted as pending (hidden) and made visible by a single update to 0 only
        // after the bytes are copied.
        assertEquals(1, novo.getAsInteger(MediaStore.Video.Media.IS_PENDING))
        assertEquals(0, resolvedor.updateStatements.single().contentValues.getAsInteger(MediaStore.Video.Media.IS_PENDING))
        // bytesDo repeats the video code up to the listed size, so a byte-for-byte match proves
        // the whole file was copied.
        assertArrayEquals(YoutubeLocal.bytesDo(viola), gravado.toByteArray())
        assertTrue(tela.texto("estado").startsWith("Pronto! O vídeo está na Galeria"))
        assertEquals("Baixado!", tela.texto("botao"))
        assertFalse(tela.campo<Button>("botao").isEnabled)
        // The temporary download in the app's external files directory must be removed after the
        // copy.
        assertFalse(File(tela.getExternalFilesDir(null), "baixando").exists())

        val assistir = tela.campo<Button>("assistir")
        assertEquals(View.VISIBLE, assistir.visibility)
        assistir.performClick()
        val player = shadowOf(tela).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, player.action)
        assertEquals(galeria1, player.data)
        assertEquals("video/mp4", player.type)
        // The read grant lets the outside player open the app's content URI.
        assertTrue(player.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // From here Robolectric makes starting an activity that nothing resolves fail. The second
        // tap then finds no player and must fall back to telling the user where the file is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assistir.performClick()
        assertEquals("Abra a Galeria: o vídeo está na pasta \"Vídeos do YouTube\".", tela.texto("estado"))
    }

    @Test
    fun falhaDoDownloadExplicaEDeixaTentarDeNovo() {
        val controle = mostrar("https://youtu.be/particular1")
        val tela = controle.get()
        baixar(tela)
        // The server's error for this code is turned into the sentence about a private video.
        assertEquals("Este vídeo é particular. Só quem é dono dele consegue ver.", tela.texto("estado"))
        assertEquals("TENTAR DE NOVO", tela.texto("botao"))
        assertTrue(tela.campo<Button>("botao").isEnabled)
        // After a failure the progress bar is hidden and the button is enabled again for another
        // try.
        assertEquals(View.GONE, tela.campo<ProgressBar>("barra").visibility)

        // Memória cheia ao copiar para a Galeria: apaga a entrada escondida e não diz que ficou pronto.
        controle.newIntent(compartilhar("https://youtu.be/${receita.codigo}"))
        esperar { tela.texto("titulo") == receita.titulo }
        val resolvedor = shadowOf(tela.contentResolver)
        resolvedor.registerOutputStreamSupplier(galeria1) {
            // Every write throws the disk-full IOException.
            object : OutputStream() { override fun write(b: Int) = throw IOException("No space left on device") }
        }
        baixar(tela)
        assertEquals("Não consegui baixar este vídeo. Tente de novo daqui a pouco.", tela.texto("estado"))
        assertEquals(galeria1, resolvedor.deleteStatements.single().uri)
        assertTrue(resolvedor.updateStatements.isEmpty())
    }

    @Test
    fun aparelhoVelhoPedeAPermissaoEGuardaNaPastaPublica() {
        val sdk = Build.VERSION.SDK_INT
        // Forces API 28, before MediaStore's RELATIVE_PATH and IS_PENDING exist. The finally block
        // restores the value so the later tests run on the default SDK.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            val tela = mostrar("https://youtu.be/${receita.codigo}").get()
            tela.campo<Button>("botao").performClick()
            val pedido = shadowOf(tela).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), pedido.requestedPermissions)
            // A refused permission stops the download and explains why.
            tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            assertEquals("Sem a permissão, o vídeo não tem onde ser guardado.", tela.texto("estado"))

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // Once granted, the same request code resumes the download without another tap.
            tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            esperar { !tela.campo<Boolean>("baixando") }
            @Suppress("DEPRECATION")
            val arquivo = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Vídeos do YouTube/${receita.titulo}.mp4")
            assertArrayEquals(YoutubeLocal.bytesDo(receita), arquivo.readBytes())
            val novo = shadowOf(tela.contentResolver).insertStatements.single().contentValues
            // The MediaStore row points to that file through its absolute path in DATA.
            assertEquals(arquivo.absolutePath, novo.getAsString(MediaStore.Video.Media.DATA))
            assertTrue(tela.texto("estado").startsWith("Pronto!"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
