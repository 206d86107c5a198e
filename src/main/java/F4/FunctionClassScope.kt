/*
 * Supplies the member scope of a built-in function class. The inherited given-functions scope gets
 * its declared members from computeDeclaredFunctions, which builds them with FunctionInvokeFactory
 * according to the containing class's function type kind.
 */
package F4

import kotlin.reflect.jvm.internal.impl.storage.StorageManager
import kotlin.reflect.jvm.internal.impl.builtins.functions.FunctionClassDescriptor
import kotlin.reflect.jvm.internal.impl.builtins.functions.FunctionInvokeDescriptor
import kotlin.reflect.jvm.internal.impl.builtins.functions.FunctionTypeKind
import kotlin.reflect.jvm.internal.impl.resolve.scopes.GivenFunctionsMemberScope

class FunctionClassScope(
    storageManager: StorageManager,
    containingClass: FunctionClassDescriptor
) : GivenFunctionsMemberScope(storageManager, containingClass) {
    /**
     * Returns one invoke function, suspend only for the suspend function kind, and an empty list
     * for any other kind.
     */
    override fun computeDeclaredFunctions(): List<FunctionInvokeDescriptor> {
        // The cast holds because the constructor passes a FunctionClassDescriptor to the base
        // scope as the containing class.
        val functionClass = getContainingClass() as FunctionClassDescriptor
        val type = functionClass.functionTypeKind
        return if (type == FunctionTypeKind.Function.INSTANCE) {
            listOf(
                FunctionInvokeFactory.create(functionClass, false)
            )
        } else if (type == FunctionTypeKind.SuspendFunction.INSTANCE) {
            listOf(
                FunctionInvokeFactory.create(functionClass, true)
            )
        } else {
            emptyList()
        }
    }
}
