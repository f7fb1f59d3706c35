package client;

import client.interf.ISystemCheck;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The headers every operation sent to the CROSS server must carry: the customer ID (custID) and
 * the licence name (licName). SystemCheck.postRequest adds them to the request's own headers.
 */
public class RequiredOperationClientProtocol {
	private final ISystemCheck.CustIDandLicName custIDandLicName;

	/**
	 * The context is the one the request will be posted through; every caller passes
	 * SystemCheck.getContext(), and it is not needed here.
	 */
	public RequiredOperationClientProtocol(ISystemCheck.CustIDandLicName custIDandLicName, ISystemCheck context) {
		// context is kept nowhere; only the names are used.
		this.custIDandLicName = custIDandLicName;
	}

	/** The custID and licName headers, in that order. */
	public Map<String, String> getHeaders() {
		// A new map on each call, so a caller may change it without affecting later requests.
		Map<String, String> headers = new LinkedHashMap<>();
		// The values are passed as they are: "" when the user declined, and null is not checked.
		headers.put("custID", custIDandLicName.getCustID());
		headers.put("licName", custIDandLicName.getLicName());
		return headers;
	}
}
