package app.download

/**
 * CacheDownloadManager's name for [DownloadState].
 */
typealias InvokeState = DownloadState
