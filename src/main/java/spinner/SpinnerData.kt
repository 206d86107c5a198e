/*
 * A shorter name for the core SpinnerData fixed to String values.
 */
package spinner

typealias SpinnerData = android.radioparadise.com.core.data.SpinnerData<String>
