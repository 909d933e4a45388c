package tv.spotx.smartclientandroid.lib.dto

import android.net.Uri

/** An ad slot: its ad tag plays once the content reaches [position] ms. */
data class SxAdSlot(val position: Long, val adTag: Uri)
