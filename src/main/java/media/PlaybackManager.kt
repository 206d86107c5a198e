package media

typealias PlaybackManager = playback.PlaybackManager
