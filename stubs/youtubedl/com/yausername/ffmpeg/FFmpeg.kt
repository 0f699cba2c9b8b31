// Stand-in for youtubedl-android's FFmpeg (com.yausername.ffmpeg). The real package is served only as an
// Android AAR that needs Google's androidx artifacts (not served here) and runs an ffmpeg built for
// Android, which the JVM cannot run. Only the members that Principal calls.
package com.yausername.ffmpeg

import android.content.Context

object FFmpeg {
    @JvmStatic fun getInstance() = this

    // Nada a desempacotar: o substituto não junta trilhas.
    fun init(context: Context) {}
}
