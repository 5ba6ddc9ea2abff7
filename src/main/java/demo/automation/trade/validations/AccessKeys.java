package demo.automation.trade.validations;

/**
 * Holds one set of login and request values; every field is mutable and none is checked, so any
 * value, null included, is stored as given.
 */
public class AccessKeys {

	private String API_KEY = "YOUR_API_KEY";
	private String API_SECRET = "YOUR_API_SECRET";
	private String USER_ID = "AB1234";
	/**
	 * Starts empty; a caller is expected to supply the token through the setter or the full
	 * constructor.
	 */
	private String ACCESS_TOKEN = "";
	/**
	 * The user_id inside this cookie is likewise separate from USER_ID and is not kept in sync
	 * with it.
	 */
	private String HTTP_COOKIE = "__cfduid=YOUR_CFDUID; kfsession=YOUR_SESSION_ID; public_token=YOUR_PUBLIC_TOKEN; user_id=AB1234";
	/**
	 * The api_key in this query string is separate text, so setAPI_KEY leaves it unchanged and
	 * both must be updated together.
	 */
	private String HTTP_PATH = "/connect/login?api_key=YOUR_API_KEY&v=3";
	private String HTTP_AUTHORITY = "kite.zerodha.com";
	private String HTTP_METHOD = "GET";
	private String HTTP_SCHEME = "https";
	
	/**
	 * Keeps the field defaults above unchanged.
	 */
	public AccessKeys() {
		super();
	}
	
	
	
	/**
	 * 
	 * Parameterized constructor
	 * 
	 * @param aPI_KEY
	 * @param aPI_SECRET
	 * @param uSER_ID
	 * @param aCCESS_TOKEN
	 * @param hTTP_COOKIE
	 * @param hTTP_PATH
	 * @param hTTP_AUTHORITY
	 * @param hTTP_METHOD
	 * @param hTTP_SCHEME
	 */
	public AccessKeys(String aPI_KEY, String aPI_SECRET, String uSER_ID, String aCCESS_TOKEN, String hTTP_COOKIE,
			String hTTP_PATH, String hTTP_AUTHORITY, String hTTP_METHOD, String hTTP_SCHEME) {
		// Every default is replaced, so a null argument leaves that field null rather than falling
		// back to its default.
		super();
		API_KEY = aPI_KEY;
		API_SECRET = aPI_SECRET;
		USER_ID = uSER_ID;
		ACCESS_TOKEN = aCCESS_TOKEN;
		HTTP_COOKIE = hTTP_COOKIE;
		HTTP_PATH = hTTP_PATH;
		HTTP_AUTHORITY = hTTP_AUTHORITY;
		HTTP_METHOD = hTTP_METHOD;
		HTTP_SCHEME = hTTP_SCHEME;
	}
	
	

	/**
	 * @return the aPI_KEY
	 */
	public String getAPI_KEY() {
		return API_KEY;
	}

	/**
	 * @param aPI_KEY the aPI_KEY to set
	 */
	public void setAPI_KEY(String aPI_KEY) {
		API_KEY = aPI_KEY;
	}

	/**
	 * @return the aPI_SECRET
	 */
	public String getAPI_SECRET() {
		return API_SECRET;
	}

	/**
	 * @param aPI_SECRET the aPI_SECRET to set
	 */
	public void setAPI_SECRET(String aPI_SECRET) {
		API_SECRET = aPI_SECRET;
	}

	/**
	 * @return the uSER_ID
	 */
	public String getUSER_ID() {
		return USER_ID;
	}

	/**
	 * @param uSER_ID the uSER_ID to set
	 */
	public void setUSER_ID(String uSER_ID) {
		USER_ID = uSER_ID;
	}

	/**
	 * @return the aCCESS_TOKEN
	 */
	public String getACCESS_TOKEN() {
		return ACCESS_TOKEN;
	}

	/**
	 * @param aCCESS_TOKEN the aCCESS_TOKEN to set
	 */
	public void setACCESS_TOKEN(String aCCESS_TOKEN) {
		ACCESS_TOKEN = aCCESS_TOKEN;
	}

	/**
	 * @return the hTTP_COOKIE
	 */
	public String getHTTP_COOKIE() {
		return HTTP_COOKIE;
	}

	/**
	 * @param hTTP_COOKIE the hTTP_COOKIE to set
	 */
	public void setHTTP_COOKIE(String hTTP_COOKIE) {
		HTTP_COOKIE = hTTP_COOKIE;
	}

	/**
	 * @return the hTTP_PATH
	 */
	public String getHTTP_PATH() {
		return HTTP_PATH;
	}

	/**
	 * @param hTTP_PATH the hTTP_PATH to set
	 */
	public void setHTTP_PATH(String hTTP_PATH) {
		HTTP_PATH = hTTP_PATH;
	}

	/**
	 * @return the hTTP_AUTHORITY
	 */
	public String getHTTP_AUTHORITY() {
		return HTTP_AUTHORITY;
	}

	/**
	 * @param hTTP_AUTHORITY the hTTP_AUTHORITY to set
	 */
	public void setHTTP_AUTHORITY(String hTTP_AUTHORITY) {
		HTTP_AUTHORITY = hTTP_AUTHORITY;
	}

	/**
	 * @return the hTTP_METHOD
	 */
	public String getHTTP_METHOD() {
		return HTTP_METHOD;
	}

	/**
	 * @param hTTP_METHOD the hTTP_METHOD to set
	 */
	public void setHTTP_METHOD(String hTTP_METHOD) {
		HTTP_METHOD = hTTP_METHOD;
	}

	/**
	 * @return the hTTP_SCHEME
	 */
	public String getHTTP_SCHEME() {
		return HTTP_SCHEME;
	}

	/**
	 * @param hTTP_SCHEME the hTTP_SCHEME to set
	 */
	public void setHTTP_SCHEME(String hTTP_SCHEME) {
		HTTP_SCHEME = hTTP_SCHEME;
	}

	
	
	/**
	 * 
	 * Method to print the AccessKeys class variables
	 * 
	 * @return String
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints every field as stored, API_SECRET, ACCESS_TOKEN and HTTP_COOKIE included, and
		// shows null fields as "null".
		return "AccessKeys [API_KEY=" + API_KEY + ", API_SECRET=" + API_SECRET + ", USER_ID=" + USER_ID
				+ ", ACCESS_TOKEN=" + ACCESS_TOKEN + ", HTTP_COOKIE=" + HTTP_COOKIE + ", HTTP_PATH=" + HTTP_PATH
				+ ", HTTP_AUTHORITY=" + HTTP_AUTHORITY + ", HTTP_METHOD=" + HTTP_METHOD + ", HTTP_SCHEME="
				+ HTTP_SCHEME + "]";
	}
	
	
	
}
