package CROSS.client;

import javax.ws.rs.core.Response;

/**
 * What SystemCheck.postRequest answers. response is the server's answer, or null when the
 * server could not be reached.
 */
public class CROSSHttpResponse {
	/**
	 * Test this for null before reading the status.
	 */
	public Response response;

	public CROSSHttpResponse(Response response) {
		this.response = response;
	}
}
