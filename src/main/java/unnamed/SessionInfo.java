/*
 * Mutable holder for one session's token, user id, client id and key version, all set by the
 * constructor. Every field except the key version also has a setter.
 */
package unnamed;

public class SessionInfo {
	private String token="";
	private String userId = "";
	private String clientId = "";
	private String keyVersion = "";

	/**
	 * The arguments come in a different order from the fields (clientid, token, userid,
	 * keyversion), so check call sites before reordering them.
	 */
	public SessionInfo(String clientid, String token, String userid, String keyversion){
		this.token = token;
		this.userId = userid;
		this.clientId = clientid;
		this.keyVersion = keyversion;
	}

	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getKeyVersion() {
		return keyVersion;
	}
	
 
}
