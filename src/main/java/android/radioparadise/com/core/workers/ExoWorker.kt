package android.radioparadise.com.core.workers

import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.radioparadise.com.core.app.App
import android.radioparadise.com.core.data.SongInfo
import android.radioparadise.com.core.data.Songblock
import android.radioparadise.com.core.managers.PlayerManager
import android.radioparadise.com.core.managers.RpChannel
import android.radioparadise.com.core.managers.SongblockCache
import app.api.ApiClient
import app.download.NetworkStateHolder
import app.download.PlaybackCommand
import app.download.PlaybackController
import app.download.SongDataCache
import app.download.TaskQueue
import app.player.EncryptingStreamFactory
import app.util2.CacheDirs
import app.util2.UserAgent
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import session.Session
import java.io.IOException
import java.util.UUID

/**
 * The audio player: runs the playback commands on its own thread and plays one songblock at a
 * time, from its cached (encrypted) file when there is one, else from the block's URL, moving
 * on to the next block when one ends.
 */
object ExoWorker {

    /**
     * Every player call runs on this one thread and the player is built on its looper, so the
     * listener and the progress ticks need no locking.
     */
    private val thread = HandlerThread("ExoWorker").apply { start() }
    private val handler = Handler(thread.looper)

    private var player: ExoPlayer? = null

    /** The block in the player and the trigger of the command that asked for it. */
    private var state: ExoState? = null

    fun dispatchCommand(command: PlaybackCommand) {
        // Commands run one at a time, in the order they were posted.
        handler.post { handleCommand(command) }
    }

    private fun handleCommand(command: PlaybackCommand) {
        // A command with any other name does nothing.
        when (command.name) {
            "Start Stream" -> load(command.trigger, startBlock())
            "Change Channel" -> load(command.trigger, command.channel?.let { requestStart(it) })
            "Sync" -> load(command.trigger, command.syncPlayer?.let { SongblockCache.fetchSongblock(it) })
            "Play Offline Block" -> load(command.trigger, command.groupSongblockId?.let { CacheManager.findPlayableSongblock(it) })
            "Skip Song" -> skipSong(command.trigger)
            "Start Call" -> player?.pause()
            "End Call" -> if (state != null) player?.play() else load(command.trigger, startBlock())
            "Stop Stream", "Stop Stream clear notifications" -> stop()
        }
    }

    /**
     * The block to start with: the next one of the offline group the player is on; the buffered
     * (cache-ahead) block when the player follows the buffer or no data may be used; else the
     * channel's live block.
     */
    private fun startBlock(): Songblock? {
        val current = PlayerManager.readState().songBlock
        // The offline group the player is on wins over the buffer and the live stream.
        if (isOfflineGroup(current)) return CacheManager.findPlayableSongblock(current.groupSongblockId)
        // Without data the buffer or a cached block is the only source; when neither is found,
        // null goes on to stop the stream.
        if (current.groupSongblockId == "cache-ahead" || !NetworkStateHolder.isDataAllowed()) {
            (CacheManager.findCacheAheadSongblock() ?: SongblockCache.findCachedSongblock(current, current.positionSongInfo))?.let { return it }
        }
        return if (NetworkStateHolder.isDataAllowed()) requestStart(current.rpChannel) else null
    }

    /**
     * runBlocking holds the player thread until the request answers, so no other command runs
     * meanwhile.
     */
    private fun requestStart(channel: RpChannel): Songblock? =
        runBlocking(Dispatchers.IO) { SongblockCache.requestStart(channel) }

    private fun isOfflineGroup(block: Songblock): Boolean =
        CacheManager.readState().cacheGroupSongblockMap.containsKey(block.groupSongblockId)

    /**
     * Asks the API for the block holding the song with [event], cued at that song ("play" to go
     * on, "skip" to skip to it).
     */
    private fun fetchBlock(action: String, event: Long, channel: RpChannel): Songblock? {
        val quality = CacheManager.readState().cacheSettings.audioQuality
        val response = try {
            ApiClient.instance.api.play(
                event = event,
                quality = quality,
                request = action,
                loggedIn = Session.loggedIn(),
                channel = channel.chan
            ).execute().body()
        } catch (e: IOException) {
            // Only an IOException becomes null; any other exception reaches the caller.
            null
        } ?: return null
        return SongblockCache.toSongblock(response, channel, quality)
    }

    /**
     * Plays [block] from its position, or from its cue when the API gave it; without a block there
     * is nothing to play and the stream is stopped.
     */
    private fun load(trigger: String, block: Songblock?) {
        if (block == null) {
            PlaybackController.stopStream(true)
            return
        }
        // The command's trigger becomes the parent, so blocks that follow when one ends run under
        // the same command.
        state = ExoState(System.currentTimeMillis(), UUID.randomUUID().toString(), trigger, block)

        // The player is built once and reused for every block until stop() releases it.
        val exoPlayer = player ?: ExoPlayer.Builder(App.instance).setLooper(thread.looper).build().also {
            it.addListener(listener)
            player = it
        }
        // Example: position 0 and cue 42000 start at 42 s; a resumed position past the cue wins.
        val start = maxOf(block.positionMillis, block.cue)
        exoPlayer.setMediaSource(mediaSource(block))
        // Seeking before prepare makes the first load begin at that point.
        exoPlayer.seekTo(start)
        exoPlayer.prepare()
        exoPlayer.play()

        PlayerManager.play()
        // Removing first leaves only one progress tick pending, however many loads come in.
        handler.removeCallbacks(progress)
        songChanged(block, start)
        handler.postDelayed(progress, 1000)
    }

    private fun mediaSource(block: Songblock): MediaSource {
        val file = CacheDirs.INSTANCE.itemFile(block.cacheSongblockId, "audio")
        if (file.exists()) {
            return ProgressiveMediaSource.Factory(EncryptingStreamFactory.decryptingFactory())
                .createMediaSource(MediaItem.fromUri(Uri.fromFile(file)))
        }
        val http = DefaultHttpDataSource.Factory().setUserAgent(UserAgent.getUrlConnectionUserAgent())
        return ProgressiveMediaSource.Factory(http).createMediaSource(MediaItem.fromUri(block.url))
    }

    /**
     * Publishes the song playing at [position] of [block] and records it as played.
     */
    private fun songChanged(block: Songblock, position: Long) {
        // The last song begun at or before the position: songs at 0, 180000 and 400000 ms with
        // position 200000 give the second.
        val song: SongInfo = block.song.lastOrNull { it.elapsed <= position } ?: block.positionSongInfo
        val updated = block.copy(positionMillis = position, positionSongInfo = song)
        // Timestamp and triggers are kept; only the block changes, so the next tick compares
        // against the new song.
        state = state?.let { ExoState(it.timestamp, it.trigger, it.parentTrigger, updated) }
        PlayerManager.updateSongblock(updated)
        SongDataCache.recordPlay(song, System.currentTimeMillis())
    }

    /** Checks once a second whether the next song of the block has begun. */
    private val progress: Runnable = object : Runnable {
        override fun run() {
            val block = state?.songBlock ?: return
            // With no block or no player the tick returns without reposting, which ends the loop
            // after stop().
            val position = player?.currentPosition ?: return
            val song = block.song.lastOrNull { it.elapsed <= position }
            // Only a change of event counts; ticks within the same song publish nothing.
            if (song != null && song.event != block.positionSongInfo.event) {
                songChanged(block, position)
            }
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * The block after [block]: the cached one holding the next song, else (online and not in an
     * offline group) the one the API gives.
     */
    private fun nextBlock(block: Songblock): Songblock? {
        // A block without songs uses its current song as the last one.
        val last = block.song.lastOrNull() ?: block.positionSongInfo
        SongblockCache.findCachedSongblock(block, last)?.let { return it }
        // An offline group never falls back to streaming; with no cached follow-up, null stops
        // playback.
        if (isOfflineGroup(block) || !NetworkStateHolder.isDataAllowed()) return null
        // event + 1 asks for the song after the block's last one.
        return fetchBlock("play", last.event + 1, block.rpChannel)
    }

    /**
     * Online the API says what to play instead; offline the next song of the block is played.
     */
    private fun skipSong(trigger: String) {
        val block = state?.songBlock ?: return
        if (!isOfflineGroup(block) && NetworkStateHolder.isDataAllowed()) {
            // When the API does not answer, the current block plays on.
            fetchBlock("skip", block.positionSongInfo.event + 1, block.rpChannel)?.let { load(trigger, it) }
            return
        }
        // Songs are compared by event, not by position in the block.
        val next = block.song.firstOrNull { it.event > block.positionSongInfo.event }
        if (next == null) {
            load(trigger, nextBlock(block))
        } else {
            // The seek stays inside the block; no new media source is loaded.
            player?.seekTo(next.elapsed.toLong())
            songChanged(block, next.elapsed.toLong())
        }
    }

    private fun stop() {
        handler.removeCallbacks(progress)
        val block = state?.songBlock
        // The position is read before release, since the released player no longer has it.
        val position = player?.currentPosition ?: 0L
        player?.release()
        player = null
        state = null
        // Tells the API where in the song playback paused.
        if (block != null) TaskQueue.recordPlayback(block.copy(positionMillis = position))
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                val current = state ?: return
                // Blocks chained this way keep the parent trigger of the command that started the
                // first one.
                load(current.parentTrigger, nextBlock(current.songBlock))
            }
        }

        /**
         * A failing block (the network lost while streaming) goes on with the cached block that
         * holds the next song; without one the stream stops.
         */
        override fun onPlayerError(error: PlaybackException) {
            val current = state ?: return
            // The cached block that holds the current song is tried in place of the failing one.
            load(current.parentTrigger, SongblockCache.findCachedSongblock(current.songBlock, current.songBlock.positionSongInfo))
        }
    }
}
