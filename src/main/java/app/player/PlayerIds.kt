package app.player

import io.paperdb.Paper
import java.util.UUID

/** The id this installation plays under, made once and kept. */
object PlayerIds {
    val instance: PlayerIds get() = this

    /**
     * Read on first use and stored under "player_id", so it survives restarts.
     */
    private val id: String by lazy {
        Paper.book().read<String>("player_id")
            ?: UUID.randomUUID().toString().also { Paper.book().write("player_id", it) }
    }

    fun playerId(): String = id
}
