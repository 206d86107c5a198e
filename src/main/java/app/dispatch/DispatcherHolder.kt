package app.dispatch

typealias DispatcherHolder = dispatch.DispatcherHolder
