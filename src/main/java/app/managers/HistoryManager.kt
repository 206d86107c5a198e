package app.managers

/** Same store as store.HistoryStore, under the name SongDataCache uses. */
typealias HistoryManager = store.HistoryStore
