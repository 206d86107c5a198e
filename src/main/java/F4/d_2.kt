package F4

import kotlin.reflect.jvm.internal.impl.storage.StorageManager as n
import kotlin.reflect.jvm.internal.impl.builtins.functions.FunctionClassDescriptor as b_2
import kotlin.reflect.jvm.internal.impl.builtins.functions.FunctionInvokeDescriptor as e_2
import kotlin.reflect.jvm.internal.impl.builtins.functions.FunctionTypeKind
import kotlin.reflect.jvm.internal.impl.resolve.scopes.GivenFunctionsMemberScope

class d_2(
    storageManager: n,
    containingClass: b_2
) : GivenFunctionsMemberScope(storageManager, containingClass) {
    /**
     * Returns one e_2 built with false or true depending on W0(), and an empty list for any other
     * kind.
     */
    override fun computeDeclaredFunctions(): List<e_2> {
        val functionClass = getContainingClass() as b_2
        val type = (getContainingClass() as b_2).functionTypeKind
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
