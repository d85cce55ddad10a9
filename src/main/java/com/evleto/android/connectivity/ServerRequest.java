/*
 * Describes one call to the server: a name, an action, string parameters, an optional file payload
 * with its content type, an alias and a silent flag. It implements Serializable with a fixed
 * serialVersionUID.
 */
package com.evleto.android.connectivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ServerRequest implements Serializable {

	private static final long serialVersionUID = 1L;
	private Map<String, String> params;
	private String action;
	private String name;
	private String alias;
	private byte[] fileContent;
	private String fileContentType;
    private boolean silent;

	public ServerRequest(String name, String action) {
		this.name = name;
		this.action = action;
		params = new HashMap<String, String>();
	}

	/**
	 * A repeated key overwrites the earlier value; the constructor always creates params, so this
	 * never meets a null map.
	 */
	public void addParam(String key, String value) {
		params.put(key, value);
	}

	public Map<String, String> getParams() {
		return params;
	}

	public String getAction() {
		return action;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return this.alias;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}

	public String getFileContentType() {
		return fileContentType;
	}

	public void setFileContentType(String fileContentType) {
		this.fileContentType = fileContentType;
	}

	/**
	 * Prints only the byte count of the file content, for example 2048, or null when there is
	 * none, never the bytes themselves.
	 */
	@Override
	public String toString() {
		return "{action: " + action + ", name: " + name + ", alias: " + alias + ", params: " + params +
              ", silent: " + silent +
				", fileContent: " + (fileContent != null ?fileContent.length : null) +
             ", fileContentType: " + fileContentType + "}";
	}

}
