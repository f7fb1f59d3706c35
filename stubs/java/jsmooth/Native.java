package jsmooth;

/**
 * Stand-in for the exe wrapper's native bridge, which only exists inside the wrapped exe. There is
 * no wrapper here, so it is never available.
 */
public class Native {
	public static boolean isAvailable() {
		return false;
	}

	public static void exitWindows(int flags) {
		throw new IllegalStateException("jsmooth native bridge not available");
	}
}
