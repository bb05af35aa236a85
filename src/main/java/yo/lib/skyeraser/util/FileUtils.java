/*
 * File helpers: recursive delete, reading a stream or file fully into a byte array, and copying a
 * stream into a named file in a directory. Streams passed in by the caller are read to the end but
 * not closed here.
 */
package yo.lib.skyeraser.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {
	public static boolean deleteRecursively(File fileOrDirectory) {
		if (fileOrDirectory.exists()) {
			// listFiles returns null for a plain file, so a file skips the loop and is deleted
			// directly.
			File[] array = fileOrDirectory.listFiles();
			if (array != null) {
				for (int i = 0; i < array.length; i++) {
					if (array[i].isDirectory()) {
						deleteRecursively(array[i]);
					} else {
						array[i].delete();
					}
				}
			}
		}
		// Only this final delete decides the result: failures on children are not reported, but a
		// directory left non-empty makes this delete return false. A path that does not exist also
		// gives false.
		return fileOrDirectory.delete();
	}

	public static byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		int bufferSize = 1024;

		byte[] buffer = new byte[bufferSize];
		int len = 0;
		// Reads in chunks of up to 1024 bytes until read returns -1; a 2500-byte stream can take
		// reads of 1024, 1024 and 452 bytes.
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}

	public static byte[] readFileBytes(String filepath) throws IOException {
		InputStream is = new FileInputStream(filepath);

		byte[] bytes = FileUtils.readBytes(is);

		is.close();

		return bytes;
	}

	/**
	 * Saves the content of the stream to a file in the given directory
	 *
	 * @param inputStream Input stream to read from
	 * @param outputDir   Dir to write to
	 * @param filename    filename
	 * @return True if file saved successfully, False otherwise
	 */
	public static boolean saveToFile(InputStream inputStream, File outputDir, String filename) {
		Logger.logVerbose("FileUtils", "saveToFile: %s", filename);

		File file = new File(outputDir, filename);
		// Any existing file of that name is removed first, so the copy never mixes with old
		// content.
		if (file.exists()) {
			file.delete();
		}

		Logger.logVerbose("FileUtils", "saveToFile: path %s", file.getAbsolutePath());

		FileOutputStream output = null;
		try {
			output = new FileOutputStream(file);
			byte data[] = new byte[1024];
			int count;
			while ((count = inputStream.read(data, 0, 1024)) != -1) {
				output.write(data, 0, count);
			}

			output.flush();
			Logger.logVerbose("FileUtils", "saveToFile: finished");
			return true;
		} catch (IOException e) {
			Logger.logError("FileUtils", "saveToFile: error %s", e);
			return false;
		} finally {
			if (output != null) {
				try {
					// Close errors are ignored and do not change the returned value.
					output.close();
				} catch (IOException ignored) {

				}
			}
		}
	}
}
