package app.viewmodel

import android.radioparadise.com.core.arch.Asink

/** A state with a load status; [BaseViewModel.isBusy] reads it. */
interface AsinkState {
    /**
     * Star-projected: isBusy checks only for Loading, whatever the payload type.
     */
    val asink: Asink<*>
}
