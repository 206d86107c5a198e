/*
 * Reads, once when the object initializes, the name of the annotation that Kotlin's reflection
 * internals use to mark platform-dependent declarations.
 */
package app.resolve

import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.PlatformDependentDeclarationFilterKt
import kotlin.reflect.jvm.internal.impl.name.FqName

/** The annotation that marks platform-dependent members. */
object ExcludedAnnotation {
    val fqName: FqName = PlatformDependentDeclarationFilterKt.getPLATFORM_DEPENDENT_ANNOTATION_FQ_NAME()
}
