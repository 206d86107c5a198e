package app.download

/**
 * CacheDownloadManager's name for the song metadata prefetch, which [SongDataCache] does.
 */
typealias SongblockPrefetcher = SongDataCache
