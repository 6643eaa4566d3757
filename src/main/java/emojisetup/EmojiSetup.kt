package emojisetup

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.emoji2.text.g
import androidx.emoji2.text.p_2

/* The emoji config: its [metadataLoader] loads the font from the device's emoji font provider. */
class EmojiSetup(@JvmField val metadataLoader: g) {
    companion object {
        const val LOAD_EMOJI_FONT = "androidx.content.action.LOAD_EMOJI_FONT"
        const val FONT_QUERY = "emojicompat-emoji-font"

        /**
         * Returns null when no content provider answers [LOAD_EMOJI_FONT].
         */
        @JvmStatic
        fun createConfig(context: Context): EmojiSetup? {
            val provider = context.packageManager.queryIntentContentProviders(Intent(LOAD_EMOJI_FONT), 0)
                .firstOrNull { it.providerInfo != null } ?: return null
            val font = Uri.Builder().scheme("content").authority(provider.providerInfo.authority).path(FONT_QUERY).build()
            return EmojiSetup(p_2(context, font))
        }
    }
}
