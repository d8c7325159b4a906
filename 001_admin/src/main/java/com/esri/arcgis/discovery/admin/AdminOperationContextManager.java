package com.esri.arcgis.discovery.admin;

/**
 * Holds the administrative operation that each thread works for.
 */
public class AdminOperationContextManager {

    private static final ThreadLocal<AdminOperationContext> context = new ThreadLocal<AdminOperationContext>();

    /**
     * Returns the context of the current thread, or null if it works for no operation.
     */
    public static AdminOperationContext getContext() {
        return context.get();
    }

    public static void attachCurrentThreadToContext(AdminOperationContext operationContext) {
        context.set(operationContext);
    }

    public static void detachCurrentThreadFromContext() {
        context.remove();
    }
}
