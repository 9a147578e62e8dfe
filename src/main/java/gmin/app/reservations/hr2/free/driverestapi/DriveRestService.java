/*
 * Wraps blocking Drive calls and content-resolver reads in Play services Tasks that run on one
 * background thread, so callers on the main thread get asynchronous results. Each public method
 * prepares its inputs, submits a callable to the shared single-thread executor and returns the
 * Task. That Task completes with the callable's value or fails with its exception, and requests
 * run one at a time in submission order. The mimeType field ties file creation to file search:
 * searchFiles finds only files created with the same type.
 */
package gmin.app.reservations.hr2.free.driverestapi;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveRestService {

	private static final String TAG = "XXX_DrvSrvcHlpr";

	/**
	 * One worker thread shared by every request from this instance, so a slow request delays every
	 * request queued after it.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();
	private final Drive driveService;
	/**
	 * MIME type given to files created here, and the type searchFiles filters on.
	 */
	private String  mimeType = "application/x-binary";

	interface DriveCallback {
	}

	public DriveRestService(Drive driveService) {
		this.driveService = driveService;
	}

	public Task createBcpFolder(String folderName) {
		Log.d(TAG, "createDriveBcpFolder()");

		Callable<String> task = () -> {
			return createFolder(folderName);
		};

		return Tasks.call(executor, task);
	}

	/**
	 * Creates a new folder
	 */
	private String createFolder(String folderName) throws IOException {

		// The parent alias root places the folder at the top level of My Drive. The folder MIME
		// type is what makes Drive create a folder rather than a plain file.
		File metadata = new File()
				.setParents(Collections.singletonList("root"))
				.setMimeType("application/vnd.google-apps.folder")
				.setName(folderName);

		File googleFile = (File) driveService.files().create(metadata).execute();
		// Turning a null result into an IOException makes the Task fail instead of succeeding with
		// a null id.
		if (googleFile == null) {
			throw new IOException("Null result when requesting file creation.");
		}
		Log.d(TAG, "OK - Created FOLDER: " + folderName + "  id: " + googleFile.getId());
		return googleFile.getId();
	}

	public Task createFileAsync(String folderId, String fileName) {
		Log.d(TAG, "createFile()");

		Map<String, String> metadata = new HashMap<>();
		metadata.put("my-app", "the app");
		metadata.put("tg", "data backup");

		Callable<String> task = () -> {
			return createFileInFolder(fileName, folderId);
		};

		return Tasks.call(executor, task);
	}

	/**
	 * Creates a file with metadata only and no content, and returns its new id. A null or empty
	 * folderId places it at the top level of My Drive.
	 */
	private String createFileInFolder(String fileName, String folderId) throws IOException {
		File  metadata = new File().setMimeType(mimeType).setName(fileName);

		String parent = "root";

		if (folderId != null && !folderId.isEmpty()) {
			Log.d(TAG, "createFile() with parent id: " + folderId);
			parent = folderId;
		}
		metadata.setParents(Collections.singletonList(parent));

		File newFile = (File) driveService.files()
				.create(metadata)
				.execute();

		if (newFile == null) {
			throw new IOException("Null result when requesting file creation.");
		}

		return newFile.getId();
	}

	/**
	 * Opens the picked file at {@code uri} and returns a {@link Pair} of its name and
	 * contents.
	 */
	public Task openPickedFile(ContentResolver contentResolver, Uri uri) {
		Log.d(TAG, "openFileUsingStorageAccessFramework() uri: " + uri);
		return Tasks.call(
				executor, () -> readPickedFile(contentResolver, uri));
	}

	/**
	 * Takes the display name from the first metadata row and throws IOException when there is no
	 * row. It then reads the whole stream as text in the platform default charset.
	 */
	private static Pair readPickedFile(ContentResolver contentResolver, Uri uri)
			throws IOException {

		String name;
		try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
			// Retrieve the document's display name from its metadata.
			if (cursor != null && cursor.moveToFirst()) {
				int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				name = cursor.getString(nameIndex);
			} else {
				throw new IOException("Empty cursor returned for file.");
			}
		}

		String content;
		// Read the document's contents as a String.
		try (InputStream is = contentResolver.openInputStream(uri);
			 BufferedReader reader =
					 new BufferedReader(new InputStreamReader(is))) {
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			// readLine drops line terminators, so the lines are joined without separators: content
			// "a\nb" becomes "ab".
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}
			content = stringBuilder.toString();
		}
		return Pair.create(name, content);
	}

	/**
	 * Retrieves all the metadata for folders accessible to this app.
	 */
	public Task listBcpFolders() {
		return Tasks.call(executor, () -> queryFolders());
	}

	/**
	 * Lists every non-trashed folder the credential can see in My Drive, not only backup folders,
	 * so callers pick one by name.
	 */
	private FileList queryFolders() throws IOException {
		FileList  googleFiles = (FileList) driveService.files().list()
					.setQ("mimeType='application/vnd.google-apps.folder' and trashed=false")
					.setSpaces("drive")
					.execute();

		return googleFiles;
	}

	/**
	 * Queries non-trashed files of the current MIME type, limited to {@code parentFolderId}
	 * when it is given.
	 */
	public Task searchFiles(String parentFolderId) {
		Log.d(TAG, "queryFiles()");

		String baseQuery = "mimeType='" + mimeType + "' and trashed=false";

		// For parent id "abc" the query becomes "mimeType='application/x-binary' and trashed=false
		// and 'abc' in parents". A null or empty id searches every folder.
		String query = parentFolderId != null && !parentFolderId.isEmpty()
				? baseQuery + " and '" + parentFolderId + "' in parents"
				: baseQuery;

		return Tasks.call(executor, () -> queryFiles2(query));
	}

	private FileList queryFiles2(String query) throws IOException {
		FileList googleFiles = (FileList) driveService.files().list()
					.setQ(query)
					.setSpaces("drive")
					.execute();

		return googleFiles;
	}

	/**
	 * Returns a {@link Task} of {@link Pair} containing the file's current name along with
	 * its contents.
	 */
	public Task readFileAsync(String fileId) {
		Log.d(TAG, "readFile() id: " + fileId);

		Callable<Pair> task = () -> {
			return readFileContent(fileId);
		};

		return Tasks.call(executor, task);
	}

	/**
	 * Makes two requests: one for the metadata to get the name, and one for the media download.
	 * The content lines are joined without separators, as in readPickedFile.
	 */
	private Pair readFileContent(String fileId) throws IOException {
		// Retrieve the metadata as a File object.
		File metadata =
				(File) driveService.files().get(fileId).execute();
		String name = metadata.getName();

		// Stream the file contents to a String.
		try (InputStream is = driveService.files().get(fileId).executeMediaAsInputStream();
			 BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			StringBuilder stringBuilder = new StringBuilder();
			String line;

			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}
			String contents = stringBuilder.toString();

			return Pair.create(name, contents);
		}
	}

	public Task saveFileAsync(String fileId, String name, String content) {
		Log.d(TAG, "saveFile() name: " + name + "  id: " + fileId);

		Callable<Void> task = () -> {
			return updateFile(name, content, fileId);
		};

		return Tasks.call(executor, task);
	}

	/**
	 * Renames the file and replaces its whole content, sending it as text/plain. A Void callable
	 * has to return null.
	 */
	private Void updateFile(String name, String content, String fileId) throws IOException {
		// Create a File containing any metadata changes.
		File metadata = new File().setName(name);

		// Convert content to an AbstractInputStreamContent instance.
		ByteArrayContent contentStream = ByteArrayContent.fromString("text/plain", content);

		// Update the metadata and contents.
		driveService.files().update(fileId, metadata, contentStream).execute();

		return null;
	}

}
