package state

typealias StateStore<T> = store.StateStore<T>
