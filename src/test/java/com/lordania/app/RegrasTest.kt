/*
 * Checks the pure text rules in Regras: finding a YouTube link in shared text, taking the video
 * code and the thumbnail address from it, turning downloader error text into a user message, and
 * reading the title and channel from oEmbed JSON. Every case is a single input with its expected
 * output, with no Android or network involved.
 */
package com.lordania.app

import org.junit.Assert.assertEquals
import org.junit.Test

class RegrasTest {
    @Test
    fun linkDoYoutube() {
        // Punctuation around the link, such as "(" and ").", is left out.
        assertEquals("https://youtu.be/abc123xyz", Regras.linkDoYoutube("Olha isso (https://youtu.be/abc123xyz)."))
        assertEquals("https://www.youtube.com/shorts/abc123", Regras.linkDoYoutube("www.youtube.com/shorts/abc123"))
        // The query string is kept whole, and the link ends at the comma.
        assertEquals(
            "https://m.youtube.com/watch?app=m&v=abc123xyz&t=3",
            Regras.linkDoYoutube("veja: https://m.youtube.com/watch?app=m&v=abc123xyz&t=3, boa")
        )
        // A five-character code after youtu.be/ gives an empty result, while shorts/abc123 with
        // six characters is accepted.
        assertEquals("", Regras.linkDoYoutube("https://youtu.be/abc12"))
        assertEquals("", Regras.linkDoYoutube("https://vimeo.com/abc123xyz"))
        assertEquals("", Regras.linkDoYoutube(null))
    }

    @Test
    fun codigoECapa() {
        assertEquals("abc123xyz", Regras.codigoDoVideo("https://www.youtube.com/watch?v=abc123xyz&t=3"))
        assertEquals("abc123xyz", Regras.codigoDoVideo("https://youtu.be/abc123xyz?si=x"))
        // An empty code gives an empty thumbnail address.
        assertEquals("", Regras.enderecoDaCapa(Regras.codigoDoVideo("https://youtu.be/")))
    }

    @Test
    fun fraseDoErro() {
        val esperar = "O YouTube pediu para esperar um pouco. Tente de novo daqui a alguns minutos."
        val saiu = "Este vídeo não está mais disponível no YouTube."
        val geral = "Não consegui baixar este vídeo. Tente de novo daqui a pouco."
        // The rate-limit message wins even when the text also says "unavailable".
        assertEquals(esperar, Regras.fraseDoErro("ERROR: HTTP Error 429: Too Many Requests; video unavailable"))
        // The match ignores case.
        assertEquals(esperar, Regras.fraseDoErro("Sign in to confirm you're NOT A BOT. Unavailable"))
        assertEquals(saiu, Regras.fraseDoErro("ERROR: [youtube] x: Video unavailable (network)"))
        assertEquals("Este vídeo é só para maiores e o YouTube não deixa baixar.", Regras.fraseDoErro("Sign in to confirm your age"))
        assertEquals(
            "Sem internet agora. Confira a internet e tente de novo.",
            Regras.fraseDoErro("ERROR: Unable to download webpage: java.net.ConnectException")
        )
        assertEquals(geral, Regras.fraseDoErro(null))
        assertEquals(geral, Regras.fraseDoErro("o vídeo não apareceu na pasta"))
    }

    @Test
    fun lerTitulo() {
        // Spaces and line breaks around both values are trimmed.
        assertEquals("Pão" to "Vó", Regras.lerTitulo("""{"title":"  Pão ","author_name":"Vó\n"}"""))
        assertEquals("" to "", Regras.lerTitulo(null))
        assertEquals("" to "", Regras.lerTitulo(""))
        // Cut-off JSON gives two empty strings instead of an error.
        assertEquals("" to "", Regras.lerTitulo("{\"title\":"))
    }
}
