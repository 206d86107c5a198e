package base

typealias BaseViewModel<S> = app.viewmodel.BaseViewModel<S>
