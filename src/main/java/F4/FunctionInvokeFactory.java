package F4;

import kotlin.reflect.jvm.internal.impl.builtins.functions.FunctionClassDescriptor;
import kotlin.reflect.jvm.internal.impl.builtins.functions.FunctionInvokeDescriptor;

/**
 * Kotlin sees FunctionInvokeDescriptor.Factory as the nested class, not the static field; this
 * reaches the field's create.
 */
public final class FunctionInvokeFactory {
    private FunctionInvokeFactory() {}

    public static FunctionInvokeDescriptor create(FunctionClassDescriptor functionClass, boolean isSuspend) {
        return FunctionInvokeDescriptor.Factory.create(functionClass, isSuspend);
    }
}
