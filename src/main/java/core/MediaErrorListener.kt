package core

import android.media.MediaPlayer
import android.util.Log
import app.alert.AlertManager

/** Releases an alert player that failed, so a broken sound source does not hold the player. */
class MediaErrorListener : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        Log.w("MediaErrorListener", "alert sound error what=$what extra=$extra")
        if (AlertManager.player === mp) AlertManager.player = null
        mp.release()
        return true
    }
}
