package playback

/**
 * The id of the last track whose cached song data changed.
 */
data class TrackIdState(val trackId: String?)
