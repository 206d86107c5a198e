package android.radioparadise.com.core.data

/** A spinner entry: the value [id] shown as [name]. */
class SpinnerData<T>(val id: T, val name: String) {
    override fun toString(): String = name
}
