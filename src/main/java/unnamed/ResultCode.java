/*
 * Names the code and innercode string values that server replies carry.
 */
package unnamed;

public class ResultCode {
	public static final String CODE_SUCCESS = "0000"; // 成功
	
	public static final String INNER_CODE_9014 = "9014";
	public static final String INNER_CODE_6001 = "6001";
	public static final String CODE_ERROR = "9999";

}
