package touch

/**
 * Told about every touch that passes through a TouchLinearLayout.
 */
interface TouchOverlayListener {
    /**
     * Has no arguments: listeners learn only that a touch happened.
     */
    fun onOverlayTouched()
}
