package app.resolve

import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor

/**
 * Filters which members should be included in resolution
 */
interface MemberFilter {
    /**
     * @return true if the member should be included
     */
    fun shouldInclude(classDescriptor: ClassDescriptor, functionDescriptor: SimpleFunctionDescriptor): Boolean

    /**
     * Includes all members
     */
    object AllowAllFilter : MemberFilter {
        /**
         * Keeps every function, whatever its class.
         */
        override fun shouldInclude(classDescriptor: ClassDescriptor, functionDescriptor: SimpleFunctionDescriptor): Boolean = true
    }

    /**
     * Exclude members marked with a specific annotation
     */
    object ExcludeAnnotatedFilter : MemberFilter {
        /**
         * Drops a function only when it carries the ExcludedAnnotation.fqName annotation.
         * classDescriptor is not consulted.
         */
        override fun shouldInclude(classDescriptor: ClassDescriptor, functionDescriptor: SimpleFunctionDescriptor): Boolean {
            return !functionDescriptor.getAnnotations().hasAnnotation(ExcludedAnnotation.fqName)
        }
    }
}
