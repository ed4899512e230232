package com.nd.smartcan.core.restful;

/**
 * Key-value pair class.
 * <p>
 * 键-值对类型，用于表示
 * <ol>
 * <li>HTTP请求头</li>
 * <li>cookie</li>
 * <li>请求参数</li>
 * </ol>
 */
public class NameValuePair {
	/**
	 * Both fields are set only in the constructor and never changed afterwards. Either may be
	 * null; nothing here checks them.
	 */
	private String mName;
	private String mValue;

	/**
	 * Constructor with name and value.
	 * 
	 * @param aName the name.
	 * @param aValue the value.
	 */
	public NameValuePair(String aName, String aValue) {
		mName = aName;
		mValue = aValue;
	}

	/**
	 * Get the name of the pair.
	 * 
	 * @return the name.
	 */
	public final String getName() {
		return mName;
	}

	/**
	 * Get the value of the pair.
	 * 
	 * @return the value.
	 */
	public final String getValue() {
		return mValue;
	}

}
