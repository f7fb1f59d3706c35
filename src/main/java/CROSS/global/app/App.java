package CROSS.global.app;

/**
 * The CROSS Library application. Everything it has lives in {@link App0}.
 */
public class App extends App0 {
}
