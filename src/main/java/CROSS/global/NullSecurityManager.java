/*
 * Security manager whose two checkPermission overloads return without throwing, so no permission
 * check made through them fails.
 */
package CROSS.global;

import java.security.Permission;

/**
 * A SecurityManager that permits everything.
 */
public class NullSecurityManager extends SecurityManager {

	@Override
	public void checkPermission(Permission perm) {
	}

	/**
	 * The context-taking overload is empty too, so checks against a saved access context also
	 * pass.
	 */
	@Override
	public void checkPermission(Permission perm, Object context) {
	}
}
