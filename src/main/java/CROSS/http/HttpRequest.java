package CROSS.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.Response;

/**
 * One operation for the CROSS server: its name (the last part of the URL), its headers and a
 * body that holds a single MIME part in BASE64. SystemCheck.postRequest sends it.
 */
public class HttpRequest {
	private final String operation;
	/**
	 * Insertion order is kept, so headers are sent in the order they were set.
	 */
	private final Map<String, String> headers = new LinkedHashMap<>();
	private byte[] body;
	private String contentType;

	private HttpRequest(String operation) {
		this.operation = operation;
	}

	/** A request for the operation, for example "UPLOAD_CUSTINFO", with no headers and no body. */
	public static HttpRequest newRequest(String operation) {
		return new HttpRequest(operation);
	}

	/** Sets a header, replacing an earlier value of the same name. */
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * Makes the body a multipart/mixed message with one part: the part name in its
	 * Content-Disposition, mimeType as its Content-Type, and the data in BASE64 (lines of 76
	 * characters; none for empty data). The boundary is random. Answers 200 once the body is set,
	 * or 400, with the body unchanged, when data is null. Every caller passes true for the flag; it
	 * is not used.
	 */
	public Response setBASE64MimeMultiPartResponseIntoBody(String partName, String mimeType, byte[] data, boolean flag) {
		// A null data leaves both body and contentType as they were, so an earlier body stays
		// sendable.
		if (data == null) {
			return Response.status(400).build();
		}
		// The boundary starts with "CROSS-", and '-' is not a BASE64 character, so the closing
		// line "--CROSS-..." can never occur inside the encoded data.
		String boundary = "CROSS-" + UUID.randomUUID();
		String part = "--" + boundary + "\r\n"
				+ "Content-Disposition: attachment; name=\"" + partName + "\"\r\n"
				+ "Content-Type: " + mimeType + "\r\n"
				+ "Content-Transfer-Encoding: base64\r\n"
				+ "\r\n"
				+ Base64.getMimeEncoder().encodeToString(data) + "\r\n"
				+ "--" + boundary + "--\r\n";
		// US_ASCII fits the BASE64 text and header lines; a non-ASCII character in partName or
		// mimeType becomes '?'.
		body = part.getBytes(StandardCharsets.US_ASCII);
		// Set together with body; the header's boundary must match the one written into the body.
		contentType = "multipart/mixed; boundary=" + boundary;
		return Response.ok().build();
	}

	public String getOperation() {
		return operation;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/** The multipart body, null until one was set. */
	public byte[] getBody() {
		return body;
	}

	/** The body's Content-Type with its boundary, null until a body was set. */
	public String getContentType() {
		return contentType;
	}
}
