// Stand-in for google-api-services-drive Drive (v3): a small replacement that keeps each account's files and folders in a local directory.
package com.google.api.services.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each item is "<id>.properties" (its metadata) and, once content is uploaded, "<id>" (its bytes)
 * in files/drive-local/<account name>.
 */
public class Drive {
	/** The query terms the app builds: 'id' in parents, field='text', trashed=false. */
	private static final Pattern TERM = Pattern.compile("'([^']*)' in parents|(\\w+)\\s*=\\s*(?:'([^']*)'|(true|false))");
	private final java.io.File dir;

	protected Drive(GoogleAccountCredential credential) {
		dir = new java.io.File(credential.getContext().getFilesDir(), "drive-local/" + credential.getSelectedAccount().name);
		dir.mkdirs();
	}

	public static class Builder {
		private final GoogleAccountCredential credential;

		public Builder(Object transport, Object jsonFactory, GoogleAccountCredential credential) {
			this.credential = credential;
		}

		public Builder setApplicationName(String name) {
			return this;
		}

		public Drive build() {
			return new Drive(credential);
		}
	}

	public Files files() {
		return new Files();
	}

	private interface Call<T> {
		T run(String q) throws IOException;
	}

	public class Files {
		/** placed in the root unless parents are given */
		public <F extends File> Request<F> create(F metadata) {
			return new Request<>(null, q -> {
				File stored = new File();
				stored.put("parents", "root");
				return save(UUID.randomUUID().toString(), stored, metadata, null);
			});
		}

		/** execute() gives the metadata, executeMediaAsInputStream() the content */
		public Request<File> get(String id) {
			return new Request<>(id, q -> load(id));
		}

		public Request<FileList> list() {
			return new Request<>(null, q -> {
				FileList found = new FileList();
				// The whole result comes at once, with no page tokens.
				for (String name : dir.list())
					if (name.endsWith(".properties")) {
						File f = load(name.substring(0, name.length() - 11));
						if (matches(f, q))
							found.add(f);
					}
				return found;
			});
		}

		/** metadata changes and new content of an existing file */
		public <F extends File> Request<F> update(String id, F metadata, AbstractInputStreamContent content) {
			return new Request<>(null, q -> save(id, load(id), metadata, content));
		}
	}

	public class Request<T> {
		private final String id;
		private final Call<T> call;
		private String q;

		Request(String id, Call<T> call) {
			this.id = id;
			this.call = call;
		}

		public Request<T> setQ(String q) {
			this.q = q;
			return this;
		}

		/** "drive" is the only space here */
		public Request<T> setSpaces(String spaces) {
			return this;
		}

		public T execute() throws IOException {
			return call.run(q);
		}

		/** a file created without content is empty */
		public InputStream executeMediaAsInputStream() throws IOException {
			java.io.File f = new java.io.File(dir, id);
			return f.exists() ? new FileInputStream(f) : new java.io.ByteArrayInputStream(new byte[0]);
		}
	}

	private File load(String id) throws IOException {
		File f = new File();
		try (InputStream in = new FileInputStream(new java.io.File(dir, id + ".properties"))) {
			f.load(in);
		}
		return f;
	}

	private <F extends File> F save(String id, File stored, F metadata, AbstractInputStreamContent content) throws IOException {
		stored.putAll(metadata);
		stored.put("id", id);
		try (OutputStream out = new FileOutputStream(new java.io.File(dir, id + ".properties"))) {
			stored.store(out, null);
		}
		if (content != null)
			try (InputStream in = content.getInputStream()) {
				java.nio.file.Files.copy(in, new java.io.File(dir, id).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		metadata.putAll(stored);
		return metadata;
	}

	private static boolean matches(File f, String q) throws IOException {
		if (q != null)
			for (String term : q.split(" and ")) {
				Matcher m = TERM.matcher(term.trim());
				if (!m.matches())
					throw new IOException("Invalid query: " + term);
				boolean ok = m.group(1) != null ? Arrays.asList(f.getProperty("parents").split(",")).contains(m.group(1))
						: m.group(4) != null ? m.group(4).equals("false") // nothing is ever trashed here
						: m.group(3).equals(f.getProperty(m.group(2)));
				if (!ok)
					return false;
			}
		return true;
	}
}
