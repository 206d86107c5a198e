package app.resolve

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor as e_2
import kotlin.reflect.jvm.internal.impl.name.Name as f_2

/**
 * Provides additional members of a class
 */
interface ClassMembersProvider {
    fun getConstructors(classDescriptor: e_2): Collection<Any>
    fun getNestedClasses(classDescriptor: e_2): Collection<Any>
    fun getExtensions(name: f_2, classDescriptor: e_2): Collection<Any>
    fun getSupertypes(classDescriptor: e_2): Collection<Any>

    /**
     * Null-object implementation
     */
    object EmptyClassMembersProvider : ClassMembersProvider {
        override fun getConstructors(classDescriptor: e_2): Collection<Any> = emptyList()

        override fun getNestedClasses(classDescriptor: e_2): Collection<Any> = emptyList()

        override fun getExtensions(name: f_2, classDescriptor: e_2): Collection<Any> = emptyList()

        override fun getSupertypes(classDescriptor: e_2): Collection<Any> = emptyList()
    }
}
