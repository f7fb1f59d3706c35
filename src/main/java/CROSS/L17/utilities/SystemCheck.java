package CROSS.L17.utilities;

import CROSS.client.CROSSHttpResponse;
import CROSS.client.Os;
import CROSS.global.Strings;
import CROSS.global.swing.SwingUtils;
import CROSS.http.HttpRequest;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import client.RequiredOperationClientProtocol;
import client.interf.ISystemCheck;

import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.client.ClientProperties;

/**
 * The Library 1.7 configuration and the context of requests to the CROSS server. Multi-user
 * (network) mode is kept in the CUSTINFO working folder: usenetct.txt holds the network Library
 * 1.7 folder and server.txt the server's host name; single-user mode has no usenetct.txt. The
 * server's base URL is the environment variable CROSS_SERVER (default http://localhost:8380/).
 */
public class SystemCheck implements ISystemCheck {
	static final Logger LOGGER = LogInit.getLogger();

	/** The database folder: the network Library 1.7 folder in multi-user mode, else the L17 path. */
	public static volatile String defaultDBPath;
	/** The drive of defaultDBPath, for example "C:"; "" for a path without a drive letter. */
	public static volatile String driveL;
	private static volatile String server;

	/**
	 * Initialized before the static block below, because static initializers run in text order.
	 */
	private static final SystemCheck context = new SystemCheck();
	/**
	 * Reached only through the synchronized client() and cancel().
	 */
	private Client client;

	static {
		// Runs when the class loads, so the settings are filled in before any caller reads them.
		// It needs LOGGER, which is declared above this block.
		refreshSystemConfigSettings(false);
	}

	/** Ends with a backslash, so that file names can be appended to it. */
	public static String getL17Path() {
		return "C:\\CROSSL17\\";
	}

	/** The Library 1.7 server's host name: server.txt's text, else this PC's host name. */
	public static String getServer() {
		return server;
	}

	public static SystemCheck getContext() {
		return context;
	}

	/** The same one context; the frame is not needed to find it. */
	public static SystemCheck getContext(JFrame owner) {
		return context;
	}

	private static String readCustInfoLine(String name) {
		return File.readSingleLineFileNoNull(ConfigureStartupsAndAuthority.dir().getPath() + File.separator + name).trim();
	}

	/**
	 * Reads the saved settings into defaultDBPath, driveL and the server. CROSSLibraryMain passes
	 * true while installing; the settings are read the same way either way.
	 */
	public static void refreshSystemConfigSettings(boolean installing) {
		String networkFolder = readCustInfoLine("usenetct.txt");
		// For example, "D:\L17\" gives driveL "D:", and "\\srv\L17" gives "".
		String path = networkFolder.isEmpty() ? getL17Path() : networkFolder;
		String host = readCustInfoLine("server.txt");
		defaultDBPath = path;
		// The length check keeps a path shorter than two characters from throwing.
		driveL = (path.length() >= 2 && path.charAt(1) == ':') ? path.substring(0, 2) : "";
		server = host.isEmpty() ? Os.getHostName() : host;
		LOGGER.info("Library 1.7 configuration: {} DB path: {} drive: {} server: {}",
				networkFolder.isEmpty() ? "single-user" : "multi-user", defaultDBPath, driveL, server);
	}

	/** True when usenetct.txt names a network folder. */
	public static boolean isCurrentlyConfiguredMU() {
		return !readCustInfoLine("usenetct.txt").isEmpty();
	}

	/** Single-user at the L17 path while installing. The saved files are left as they are. */
	public static void setInstallConfig() {
		defaultDBPath = getL17Path();
		// getL17Path() always starts with "C:", so this substring cannot fail.
		driveL = defaultDBPath.substring(0, 2);
		server = Os.getHostName();
	}

	/** The saved settings again. */
	public static void setRunningConfig() {
		refreshSystemConfigSettings(false);
	}

	/**
	 * The customer ID (line 1) and licence name (line 2) of EXEC.DAT in the CUSTINFO working
	 * folder. When either is missing, the user is asked for both over the frame, and EXEC.DAT is
	 * written with them. When the user cancels or leaves one blank, nothing is written and both
	 * come back as "".
	 */
	public static ISystemCheck.CustIDandLicName getCustIDandLicName(JFrame owner) {
		File fExecDat = new File(ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "EXEC.DAT");
		// Accepts CRLF and LF line ends. A missing file reads as "", which gives one empty line
		// and leads to the questions.
		String[] lines = File.readEntireFileNoNull(fExecDat).split("\\r?\\n");
		if (lines.length >= 2 && !lines[0].trim().isEmpty() && !lines[1].trim().isEmpty()) {
			return new ISystemCheck.CustIDandLicName(lines[0].trim(), lines[1].trim());
		}

		// An array, because a lambda can only capture effectively final variables but may fill in
		// their elements.
		final String[] answers = new String[2];
		SwingUtils.runNowIfDispatch(() -> {
			answers[0] = JOptionPane.showInputDialog(owner, "Please enter your CROSS customer ID:",
					"Customer Information", JOptionPane.QUESTION_MESSAGE);
			// The second question is asked only after a non-blank first answer. Otherwise
			// answers[1] stays null.
			if (answers[0] != null && !answers[0].trim().isEmpty()) {
				answers[1] = JOptionPane.showInputDialog(owner, "Please enter your licence name:",
						"Customer Information", JOptionPane.QUESTION_MESSAGE);
			}
		}, new SwingUtils(), true);

		if (answers[0] == null || answers[1] == null || answers[0].trim().isEmpty() || answers[1].trim().isEmpty()) {
			LOGGER.warn("No customer information given--{}", Strings.shortStackTrace(10));
			return new ISystemCheck.CustIDandLicName("", "");
		}
		File.safeMakeDirs(ConfigureStartupsAndAuthority.dir());
		File.writeToFile("Customer Information", fExecDat, answers[0].trim() + "\r\n" + answers[1].trim() + "\r\n");
		return new ISystemCheck.CustIDandLicName(answers[0].trim(), answers[1].trim());
	}

	private static String serverURL() {
		String url = System.getenv("CROSS_SERVER");
		// An empty variable is treated like an unset one.
		return (url == null || url.isEmpty()) ? "http://localhost:8380/" : url;
	}

	/** The JAX-RS client, made on first use after construction or cancel(). */
	private synchronized Client client() {
		if (client == null) {
			client = ClientBuilder.newClient();
			// Both timeouts are in milliseconds: 5 s to connect and 30 s to read.
			client.property(ClientProperties.CONNECT_TIMEOUT, 5000);
			client.property(ClientProperties.READ_TIMEOUT, 30000);
		}
		return client;
	}

	/** Closes and drops the client; the next request makes a new one. */
	public synchronized void cancel() {
		if (client != null) {
			try {
				// Throwable is caught so that the client is dropped even when close() throws.
				client.close();
			} catch (Throwable e) {
				LOGGER.error("", e);
			}
			client = null;
		}
	}

	/**
	 * POSTs the request to server/operation with its headers, the protocol's custID and licName
	 * headers and its multipart body, offline mode or not. response is null when the server could
	 * not be reached. The last five arguments are passed as null, false, null, false, true by every
	 * caller and are not used here.
	 */
	public CROSSHttpResponse postRequest(HttpRequest req, RequiredOperationClientProtocol protocol, Object notUsed1,
			boolean notUsed2, Object notUsed3, boolean notUsed4, boolean notUsed5) {
		try {
			Invocation.Builder builder = client().target(serverURL()).path(req.getOperation()).request();
			for (Map.Entry<String, String> h : req.getHeaders().entrySet()) {
				builder.header(h.getKey(), h.getValue());
			}
			// Added after the request's own headers. A name used in both is sent with both values.
			for (Map.Entry<String, String> h : protocol.getHeaders().entrySet()) {
				builder.header(h.getKey(), h.getValue());
			}
			Response response = builder.post(Entity.entity(req.getBody(), req.getContentType()));
			// Reads the whole entity into memory, so it can be read after the connection is
			// released.
			response.bufferEntity();
			LOGGER.info("{} answered {}", req.getOperation(), response.getStatus());
			return new CROSSHttpResponse(response);
		} catch (Throwable e) {
			LOGGER.error("", e);
			return new CROSSHttpResponse(null);
		}
	}

	/**
	 * The server's answer to GET server/TS (its current time), or null when offline or when the
	 * server could not be reached. CROSS_L17_Updater passes 0, true, true and its frame; none of them
	 * is used here.
	 */
	public Response pollCROSSTS_0(int notUsed1, boolean notUsed2, boolean notUsed3, JFrame owner) {
		// Offline gives the same null as an unreachable server.
		if (ConfigureStartupsAndAuthority.isOfflineMode()) {
			return null;
		}
		try {
			Response response = client().target(serverURL()).path("TS").request().get();
			response.bufferEntity();
			return response;
		} catch (Throwable e) {
			LOGGER.error("", e);
			return null;
		}
	}

	/**
	 * Sends each file of the CUSTINFO working folder to the server (UPLOAD_CUSTINFO, targetFolder
	 * CUSTINFO); subfolders are skipped. True when the server took them all. Offline, nothing is
	 * sent and the answer is true.
	 */
	public boolean updateCROSSfromCUSTINFOFolder(JFrame owner) {
		if (ConfigureStartupsAndAuthority.isOfflineMode()) {
			return true;
		}
		java.io.File[] files = ConfigureStartupsAndAuthority.dir().listFiles();
		if (files == null) {
			LOGGER.error("Cannot list {}--{}", ConfigureStartupsAndAuthority.dir(), Strings.shortStackTrace(10));
			return false;
		}
		boolean allTaken = true;
		for (java.io.File f : files) {
			// Subfolders are skipped, and one refused file does not stop the rest.
			if (f.isFile() && !ConfigureStartupsAndAuthority.uploadFileToCUSTINFO(f.getPath(), "CUSTINFO", f.getName(), owner)) {
				LOGGER.error("{} was not taken by the server", f.getName());
				allTaken = false;
			}
		}
		return allTaken;
	}
}
