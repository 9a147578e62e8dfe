// Stand-in for google-api-services-drive File: metadata as properties (id, name, mimeType, parents).
package com.google.api.services.drive.model;

import java.util.List;
import java.util.Properties;

public class File extends Properties {
	private File set(String key, String value) {
		if (value != null)
			put(key, value);
		return this;
	}

	/** setParents */
	public File u(List<String> parents) {
		return set("parents", String.join(",", parents));
	}

	/** setMimeType */
	public File s(String mimeType) {
		return set("mimeType", mimeType);
	}

	/** setName */
	public File t(String name) {
		return set("name", name);
	}

	/** getId */
	public String p() {
		return getProperty("id");
	}

	/** getName */
	public String q() {
		return getProperty("name");
	}
}
