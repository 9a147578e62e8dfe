// Stand-in for google-api-services-drive File: metadata as properties (id, name, mimeType, parents).
package com.google.api.services.drive.model;

import java.util.List;
import java.util.Properties;

public class File extends Properties {
	/**
	 * A null value leaves the old entry in place here, while the real File clears the field.
	 */
	private File set(String key, String value) {
		if (value != null)
			put(key, value);
		return this;
	}

	public File setParents(List<String> parents) {
		return set("parents", String.join(",", parents));
	}

	public File setMimeType(String mimeType) {
		return set("mimeType", mimeType);
	}

	public File setName(String name) {
		return set("name", name);
	}

	public String getId() {
		return getProperty("id");
	}

	public String getName() {
		return getProperty("name");
	}
}
