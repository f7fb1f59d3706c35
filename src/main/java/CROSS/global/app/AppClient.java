package CROSS.global.app;

/**
 * The client side of the CROSS Library application; {@code new AppClient()} makes the app.
 */
public class AppClient extends App {
}
