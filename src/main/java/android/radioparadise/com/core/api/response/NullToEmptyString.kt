/*
 * Declares a Moshi JSON qualifier annotation, kept at runtime for reflective lookup.
 */
package android.radioparadise.com.core.api.response

import com.squareup.moshi.JsonQualifier

@Retention(AnnotationRetention.RUNTIME)
@JsonQualifier
annotation class NullToEmptyString
