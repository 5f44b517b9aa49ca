/*
 * Stand-in cluster (stubs/cluster): starts a class's main method with java.version set to "1.7.0".
 * HBase 0.94 refuses a java.version not of the form 1.x, and -Djava.version does not override it
 * on Java 9 and later, so the property is set here before any HBase class loads.
 * Usage: java -cp CLASSPATH Launcher.java CLASS ARGS...
 */
import java.util.Arrays;

public class Launcher {
    public static void main(String[] args) throws Throwable {
        System.setProperty("java.version", "1.7.0");
        Class<?> main = Class.forName(args[0], true, ClassLoader.getSystemClassLoader());
        try {
            main.getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
