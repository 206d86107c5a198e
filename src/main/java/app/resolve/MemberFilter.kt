package app.resolve

import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor as Z_2
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor as e_2

/**
 * Filters which members should be included in resolution
 */
interface MemberFilter {
    /**
     * @return true if the member should be included
     */
    fun shouldInclude(classDescriptor: e_2, functionDescriptor: Z_2): Boolean

    /**
     * Includes all members
     */
    object AllowAllFilter : MemberFilter {
        override fun shouldInclude(classDescriptor: e_2, functionDescriptor: Z_2): Boolean = true
    }

    /**
     * Exclude members marked with a specific annotation
     */
    object ExcludeAnnotatedFilter : MemberFilter {
        override fun shouldInclude(classDescriptor: e_2, functionDescriptor: Z_2): Boolean {
            return !functionDescriptor.getAnnotations().hasAnnotation(ExcludedAnnotation.fqName)
        }
    }
}
