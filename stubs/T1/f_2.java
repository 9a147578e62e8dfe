// Stand-in for google-http-client FileContent (final in the real jar): upload content read from a file.
package T1;

import com.google.api.client.http.AbstractInputStreamContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;

public class f_2 extends AbstractInputStreamContent {
	private final File file;

	public f_2(String type, File file) {
		super(type);
		this.file = file;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public long getLength() {
		return file.length();
	}

	@Override
	public boolean retrySupported() {
		return true;
	}
}
