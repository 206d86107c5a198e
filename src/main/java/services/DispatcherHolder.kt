package services

typealias DispatcherHolder = dispatch.DispatcherHolder
