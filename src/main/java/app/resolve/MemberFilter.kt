package app.resolve

import H4.Z_2
import H4.e_2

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
            return !functionDescriptor.getAnnotations().o(ExcludedAnnotation.fqName)
        }
    }
}
