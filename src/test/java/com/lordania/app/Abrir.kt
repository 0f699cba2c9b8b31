package com.lordania.app

import android.content.Intent
import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import youtube.YoutubeLocal

/**
 * O início pela linha de comando (README): liga o YouTube de teste e abre o app como o Android abre,
 * do lançador ou, com -Dtexto, como um compartilhamento desse texto; com -Dbaixar=sim toca em BAIXAR.
 * Mostra o que a tela mostra. Fora dos testes de sempre: roda só quando chamado (-Dtest=Abrir).
 */
@RunWith(RobolectricTestRunner::class)
class Abrir {
    @Test
    fun abrir() {
        YoutubeLocal.ligar()
        val texto = System.getProperty("texto").orEmpty()
        val tela = abrir(
            if (texto.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else compartilhar(texto)
        ).get()
        esperar { tela.preparado() && "Procurando o vídeo..." !in textos(tela.window.decorView) }
        mostrar(tela)
        if (System.getProperty("baixar") == "sim") {
            tela.campo<Button>("botao").performClick()
            esperar { !tela.campo<Boolean>("baixando") }
            mostrar(tela)
            val assistir = tela.campo<Button>("assistir")
            if (assistir.isShown) {
                assistir.performClick()
                println("ASSISTIR abre: " + shadowOf(tela).nextStartedActivity?.data)
            }
        }
    }

    private fun mostrar(tela: Principal) {
        println("----- a tela -----")
        textos(tela.window.decorView).forEach(::println)
        println("------------------")
    }
}
