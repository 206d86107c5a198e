/*
 * Converts SyncResponse between JSON and the Kotlin object with Moshi. fromJson reads sync_id,
 * sync_name, the player array (each element decoded by the SyncPlayer adapter that Moshi supplies)
 * and num_players. It requires the first three to be present and non-null, while num_players may
 * be absent or null. toJson writes all four keys back with the same delegate adapters.
 */
package android.radioparadise.com.core.api.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SyncResponseJsonAdapter(moshi: Moshi) : JsonAdapter<SyncResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("sync_id", "sync_name", "player", "num_players")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "sync_id"
    )

    /**
     * MutableList::class.java is java.util.List, so the adapter decodes a JSON array whose
     * elements are SyncPlayer objects; an empty array gives an empty list and passes the null
     * check.
     */
    private val playerListAdapter: JsonAdapter<List<SyncPlayer>> = moshi.adapter(
         Types.newParameterizedType(MutableList::class.java, SyncPlayer::class.java),
         emptySet(),
        "player"
    )

    /**
     * Uses the boxed Integer type and an Int? result so num_players can hold null, unlike the
     * primitive int used for chan in the SyncPlayer adapter.
     */
    private val integerAdapter: JsonAdapter<Int?> = moshi.adapter(
         Int::class.javaObjectType,
         emptySet(),
        "num_players"
    )

    override fun fromJson(reader: JsonReader): SyncResponse? {
        reader.beginObject()
        var syncId: String? = null
        var syncName: String? = null
        var player: List<SyncPlayer>? = null
        var numPlayers: Int? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    syncId = stringAdapter.fromJson(reader)
                    if (syncId == null) {
                        throw Util.unexpectedNull("sync_id", "sync_id", reader)
                    }
                }

                1 -> {
                    syncName = stringAdapter.fromJson(reader)
                    if (syncName == null) {
                        throw Util.unexpectedNull("sync_name", "sync_name", reader)
                    }
                }

                2 -> {
                    player = playerListAdapter.fromJson(reader)
                    if (player == null) {
                        throw Util.unexpectedNull("player", "player", reader)
                    }
                }

                3 -> {
                    // No null check: an explicit null or a missing key both leave numPlayers null,
                    // and that null is passed to SyncResponse unchanged.
                    numPlayers = integerAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        if (syncId == null) {
            throw Util.missingProperty("sync_id", "sync_id", reader)
        }
        if (syncName == null) {
            throw Util.missingProperty("sync_name", "sync_name", reader)
        }
        // player is checked last; reaching this point means syncId and syncName were present, so a
        // non-null player is enough to build the result.
        if (player != null) {
            return SyncResponse(syncId, syncName, player, numPlayers)
        }
        throw Util.missingProperty("player", "player", reader)
    }

    override fun toJson(writer: JsonWriter, value: SyncResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sync_id")
        stringAdapter.toJson(writer, value.syncId)
        writer.name("sync_name")
        stringAdapter.toJson(writer, value.syncName)
        writer.name("player")
        playerListAdapter.toJson(writer, value.player)
        writer.name("num_players")
        // A null numPlayers is handed to the adapter as it is; whether the key then appears as
        // null or is left out depends on the writer's serializeNulls setting.
        integerAdapter.toJson(writer, value.numPlayers)
        writer.endObject()
    }

    /**
     * Returns the fixed label GeneratedJsonAdapter(SyncResponse); the 34 is only the builder's
     * starting capacity.
     */
    override fun toString(): String {
        val sb = StringBuilder(34)
        sb.append("GeneratedJsonAdapter(")
        sb.append("SyncResponse")
        sb.append(')')
        return sb.toString()
    }
}
