/*
 * Base for records read from operation responses. It holds an id, version, session and creation
 * time, plus a back reference to its Operation that Operation.addRecord sets. Subclasses supply a
 * kind and attach and detach behaviour.
 */
package com.evleto.android.core.model2;

public abstract class Record {

	private String id;
	private Operation payload;
	private int version;
	private String session;
	private long createDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Operation getPayload() {
		return payload;
	}

	public void setPayload(Operation payload) {
		this.payload = payload;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public abstract String getKind();

	public abstract void attachTo(Operation op);

	public abstract void detachFrom(Operation op);

}
