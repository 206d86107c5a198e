/*
 * Interface a resolver queries for extra constructors, nested classes, supertypes and named
 * extensions of a class descriptor, all returned as Collection<Any>. EmptyClassMembersProvider
 * returns an empty list from all four methods, so it can stand in wherever no extra members should
 * be added.
 */
package app.resolve

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name

/**
 * Provides additional members of a class
 */
interface ClassMembersProvider {
    fun getConstructors(classDescriptor: ClassDescriptor): Collection<Any>
    fun getNestedClasses(classDescriptor: ClassDescriptor): Collection<Any>
    /**
     * Unlike the other three methods, this one also takes the member name to look up.
     */
    fun getExtensions(name: Name, classDescriptor: ClassDescriptor): Collection<Any>
    fun getSupertypes(classDescriptor: ClassDescriptor): Collection<Any>

    /**
     * Null-object implementation
     */
    object EmptyClassMembersProvider : ClassMembersProvider {
        override fun getConstructors(classDescriptor: ClassDescriptor): Collection<Any> = emptyList()

        override fun getNestedClasses(classDescriptor: ClassDescriptor): Collection<Any> = emptyList()

        override fun getExtensions(name: Name, classDescriptor: ClassDescriptor): Collection<Any> = emptyList()

        override fun getSupertypes(classDescriptor: ClassDescriptor): Collection<Any> = emptyList()
    }
}
