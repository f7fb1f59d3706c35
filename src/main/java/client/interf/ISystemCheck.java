package client.interf;

/**
 * The context of requests to the CROSS server, as the client protocol sees it. SystemCheck
 * implements it. It also holds the customer ID and licence name that go with each request.
 */
public interface ISystemCheck {

	/**
	 * The customer ID and licence name read from EXEC.DAT. Both are "" when the user declined to
	 * give them.
	 */
	class CustIDandLicName {
		/**
		 * Both fields are final and set once; null is not rejected.
		 */
		private final String custID;
		private final String licName;

		/**
		 * Both are "" when the user declined to give them.
		 */
		public CustIDandLicName(String custID, String licName) {
			this.custID = custID;
			this.licName = licName;
		}

		public String getCustID() {
			return custID;
		}

		public String getLicName() {
			return licName;
		}
	}
}
