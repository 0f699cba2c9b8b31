package com.lordania.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// O que os testes e o início (Abrir) usam para abrir e ler a tela como uma pessoa.

/** Abre a tela que o manifesto dá para o pedido, como o Android faz. */
fun abrir(pedido: Intent): ActivityController<Principal> {
    val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(pedido, 0)
        ?: error("nenhuma tela do manifesto atende $pedido")
    pedido.component = ComponentName(info.activityInfo.packageName, info.activityInfo.name)
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(info.activityInfo.name) as Class<Principal>, pedido).setup()
}

fun compartilhar(texto: String): Intent =
    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texto)

/** Roda a fila da tela até a condição valer (o trabalho de fundo posta nela). */
fun esperar(condicao: () -> Boolean) {
    repeat(600) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condicao()) return
        Thread.sleep(25)
    }
    error("a tela não chegou lá em 15 s")
}

@Suppress("UNCHECKED_CAST")
fun <T> Principal.campo(nome: String): T =
    Principal::class.java.getDeclaredField(nome).apply { isAccessible = true }.get(this) as T

/** O baixador está pronto quando o dia da atualização foi guardado. */
fun Principal.preparado() = getSharedPreferences("baixar", Context.MODE_PRIVATE).contains("atualizado")

/** O que se vê na tela: os textos, os botões entre colchetes, a barra e a capa. */
fun textos(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
    v is Button -> listOf("[${v.text}]" + if (v.isEnabled) "" else " (apagado)")
    v is TextView -> listOfNotNull(v.text.toString().ifEmpty { null })
    v is ProgressBar -> listOf("barra: ${v.progress}%")
    v is ImageView -> listOfNotNull(v.drawable?.let { "(capa ${it.intrinsicWidth}x${it.intrinsicHeight})" })
    else -> emptyList()
}
