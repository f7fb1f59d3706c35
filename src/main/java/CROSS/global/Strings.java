package CROSS.global;

/**
 * String helpers: short stack traces for the log, arrays joined into command lines, and the
 * command interpreter call that every Windows command is wrapped in.
 */
public class Strings {

	/**
	 * The caller's top frames as one short line, e.g. "Class.method:12<Class.method:34".
	 */
	public static String shortStackTrace(int frames) {
		// Starts at frame 1 to skip this method itself, so the first frame shown is the caller.
		return frames(new Throwable().getStackTrace(), 1, frames);
	}

	/**
	 * The throwable's class and message followed by its top frames.
	 */
	public static String shortStackTrace(Throwable t, int frames) {
		if (t == null) {
			return "null";
		}
		return t + " at " + frames(t.getStackTrace(), 0, frames);
	}

	private static String frames(StackTraceElement[] trace, int from, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < trace.length && i < from + count; i++) {
			String cls = trace[i].getClassName();
			if (sb.length() > 0) {
				sb.append('<');
			}
			// The package part is dropped: "a.b.Cls" becomes "Cls". Without a package, lastIndexOf
			// gives -1 and the whole name is kept.
			sb.append(cls.substring(cls.lastIndexOf('.') + 1)).append('.').append(trace[i].getMethodName())
					.append(':').append(trace[i].getLineNumber());
		}
		return sb.toString();
	}

	public static String aryToString(String[] ary, String sep) {
		return ary == null ? "" : String.join(sep, ary);
	}

	/**
	 * One command line: the elements joined by spaces, each one that holds a space quoted unless
	 * it already is.
	 */
	public static String aryToStringWithProperQuoting(String[] ary, boolean unused) {
		if (ary == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String s : ary) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(quoteIfNeeded(s, unused));
		}
		return sb.toString();
	}

	/**
	 * The string in double quotes when it holds a space and is not quoted yet, else as it is.
	 */
	public static String quoteIfNeeded(String s, boolean unused) {
		// Null and space-free strings come back as they are. A lone "\"" is quoted, because the
		// length must be above 1 to count as already quoted.
		if (s == null || !s.contains(" ") || (s.length() > 1 && s.startsWith("\"") && s.endsWith("\""))) {
			return s;
		}
		return "\"" + s + "\"";
	}

	public static String quoteUserName(String userName) {
		return quoteIfNeeded(userName, true);
	}

	/**
	 * {comspec, "/D", "/E:ON", "/V:ON", "/S", "/C", "\"" + command line + "\""}, the command
	 * interpreter call that runs the command.
	 */
	public static String[] wrapWithComspecCall(String[] cmd, boolean unused, boolean unused2) {
		// /D skips AutoRun commands, /E:ON and /V:ON turn on extensions and delayed expansion, and
		// /S makes /C strip only the outer quote pair added here. With /V:ON, a '!' in any
		// argument can be read as a variable reference.
		return new String[] {Os.getComSpec(), "/D", "/E:ON", "/V:ON", "/S", "/C",
				"\"" + aryToStringWithProperQuoting(cmd, true) + "\""};
	}

	/**
	 * The same command interpreter call as one string, for a command line already joined.
	 */
	public static String wrapWithComspecCall_String(String line, boolean unused, boolean unused2) {
		return Os.getComSpec() + " /D /E:ON /V:ON /S /C \"" + line + "\"";
	}

	/**
	 * The same array as wrapWithComspecCall, with the quotes inside the /C argument escaped as \"
	 * so that the whole call can be a REG ADD /d value.
	 */
	public static String[] wrapWithComspecCall_ForREG(String[] cmd, boolean unused) {
		String[] ary = wrapWithComspecCall(cmd, true, true);
		// Index 6 is the /C argument of the array above. Its inner quotes become \" while the
		// outer pair stays plain.
		ary[6] = "\"" + aryToStringWithProperQuoting(cmd, true).replace("\"", "\\\"") + "\"";
		return ary;
	}
}
