/*
 * Carries one command's fields and flattens them into a Parcel so it can cross to the service.
 * writeToParcel and createFromParcel must handle the fields in exactly the same order. Each
 * nullable object is preceded by an int flag, 1 when present and 0 when absent, while nullable
 * strings rely on Parcel's own null handling.
 */
package app.download

import android.os.Parcel
import android.os.Parcelable
import android.radioparadise.com.core.api.response.SyncPlayer
import android.radioparadise.com.core.managers.RpChannel
import app.worker.TriggeredState
import java.util.UUID

/**
 * A playback or download command queued by PlaybackController and handed to the player service.
 * The initial command has timestamp 0, so it never counts as recent.
 */
data class PlaybackCommand(
    override val timestamp: Long = 0,
    override val trigger: String = UUID.randomUUID().toString(),
    val name: String = "",
    val isStopped: Boolean = false,
    val immediate: Boolean = true,
    val downloadFlag: String? = null,
    val syncPlayer: SyncPlayer? = null,
    val groupSongblockId: String? = null,
    val channel: RpChannel? = null
) : TriggeredState(), Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order here is the read order in createFromParcel; adding or moving a field
        // means changing both.
        dest.writeLong(timestamp)
        dest.writeString(trigger)
        dest.writeString(name)
        dest.writeInt(if (isStopped) 1 else 0)
        dest.writeInt(if (immediate) 1 else 0)
        dest.writeString(downloadFlag)
        // Present gives 1 followed by source, playerId and chan; absent gives a lone 0.
        dest.writeInt(if (syncPlayer != null) 1 else 0)
        if (syncPlayer != null) {
            dest.writeString(syncPlayer.source)
            dest.writeString(syncPlayer.playerId)
            dest.writeInt(syncPlayer.chan)
        }
        dest.writeString(groupSongblockId)
        dest.writeInt(if (channel != null) 1 else 0)
        if (channel != null) {
            dest.writeInt(channel.chan)
            dest.writeString(channel.title)
            dest.writeString(channel.stream_name)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PlaybackCommand> {
            override fun createFromParcel(source: Parcel): PlaybackCommand {
                val timestamp = source.readLong()
                // The not-null assertions hold because writeToParcel always writes non-null
                // strings for trigger and name.
                val trigger = source.readString()!!
                val name = source.readString()!!
                val isStopped = source.readInt() == 1
                val immediate = source.readInt() == 1
                val downloadFlag = source.readString()
                val syncPlayer = if (source.readInt() == 1)
                    // Arguments are evaluated left to right, so the reads consume source, playerId
                    // and chan in the order they were written.
                    SyncPlayer(source.readString()!!, source.readString()!!, source.readInt()) else null
                val groupSongblockId = source.readString()
                val channel = if (source.readInt() == 1)
                    // The channel is rebuilt from its number, title and stream name only, the
                    // three values written above.
                    RpChannel(source.readInt(), source.readString()!!, source.readString()!!) else null
                return PlaybackCommand(timestamp, trigger, name, isStopped, immediate, downloadFlag,
                    syncPlayer, groupSongblockId, channel)
            }

            override fun newArray(size: Int): Array<PlaybackCommand?> = arrayOfNulls(size)
        }
    }
}
