package app.playback

typealias PlaybackManager = playback.PlaybackManager
