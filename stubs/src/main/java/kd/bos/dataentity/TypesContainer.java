// Stand-in for the host platform: creates instances of classes named in metadata.
package kd.bos.dataentity;

public final class TypesContainer {
    private TypesContainer() {
    }

    public static Object createInstance(String className) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = TypesContainer.class.getClassLoader();
            return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            throw new RuntimeException("Cannot create an instance of class " + className + ": " + e, e);
        }
    }

    public static <T> T createInstance(Class<T> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            throw new RuntimeException("Cannot create an instance of class " + (cls == null ? null : cls.getName()) + ": " + e, e);
        }
    }
}
