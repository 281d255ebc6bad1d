/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.dataentity;

/**
 * Creates objects of classes named in metadata or settings.
 */
public class TypesContainer {

    private TypesContainer() {
    }

    /** A new instance (no-argument constructor) of the named class. */
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            Class<?> cls = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            return (T) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create an instance of " + className + ": " + e, e);
        }
    }

}
