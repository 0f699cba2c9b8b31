// Stand-in for youtubedl-android's YoutubeDLRequest (com.yausername.youtubedl_android). The real package
// is served only as an Android AAR that needs Google's androidx artifacts (not served here) and runs a
// Python built for Android, which the JVM cannot run. Only the members that Principal calls.
package com.yausername.youtubedl_android

class YoutubeDLRequest(val url: String) {
    // As opções do yt-dlp, na ordem em que chegaram; a opção sem valor fica com null.
    internal val opcoes = linkedMapOf<String, String?>()

    fun addOption(option: String): YoutubeDLRequest = apply { opcoes[option] = null }

    fun addOption(option: String, argument: String): YoutubeDLRequest = apply { opcoes[option] = argument }
}
