/*
 * Decides whether downloads happen and follows their progress. The default refuses every download.
 * saveTo builds a handler that saves each file under a fixed directory with a unique name.
 * Forwarding passes all three callbacks to another handler.
 */
package dev.calbevel.armaweave.embed;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

public interface DownloadHandler {
	public static DownloadHandler NONE = new DownloadHandler() {
	};

	/**
	 * Cancelling here means no download starts unless a handler accepts it.
	 */
	default void onBeforeDownload(DownloadRequest request) {
		request.cancel();
	}

	default void onDownloadProgress(Download download) {
	}

	default void onDownloadDone(Download download) {
	}

	/**
	 * Creates the directory if needed and tries the suggested name first. If that file exists, it
	 * appends " (1)", " (2)" and so on before the extension until creating the file succeeds. Any
	 * I/O failure cancels the request and is then rethrown unchecked.
	 */
	public static DownloadHandler saveTo(Path directory) {
		return new DownloadHandler() {
			@Override
			public void onBeforeDownload(DownloadRequest request) {
				try {
					Files.createDirectories(directory);
					Path base = directory.toAbsolutePath().normalize();
					String name = lastSegment(request.suggestedName());
					int dot = name.lastIndexOf('.');
					// Splits at the last dot, but only when the dot is not the first character. So
					// "a.tar.gz" gives "a.tar" and ".gz", and retries become "a.tar (1).gz", while
					// ".profile" stays whole and becomes ".profile (1)".
					String stem = dot > 0 ? name.substring(0, dot) : name;
					String ext = dot > 0 ? name.substring(dot) : "";
					int n = 0;
					while (true) {
						try {
							Path target = directory.resolve(n == 0 ? name : stem + " (" + n + ")" + ext);
							// The file's normalized parent must be the directory itself. A name
							// such as ".." or an empty name resolves elsewhere, so it is refused
							// and the request is cancelled.
							if (!base.equals(target.toAbsolutePath().normalize().getParent())) {
								throw new IOException("The name " + name + " does not stay in " + directory);
							}
							// Files.createFile fails with FileAlreadyExistsException if the name
							// is taken, which moves the loop to the next number. Creating the file
							// also reserves the name against other downloads.
							request.accept(Files.createFile(target));
							return;
						} catch (FileAlreadyExistsException e) {
							n++;
						}
					}
				} catch (IOException e) {
					request.cancel();
					throw new UncheckedIOException(e);
				}
			}
		};
	}

	/**
	 * Keeps the text after the last '/' or '\'. For example, "x/y\\z.txt" gives "z.txt", and a
	 * name with neither separator is returned whole.
	 */
	private static String lastSegment(String name) {
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(cut + 1);
	}

	public static class Forwarding implements DownloadHandler {
		private final DownloadHandler to;

		public Forwarding(DownloadHandler to) {
			this.to = Objects.requireNonNull(to, "to");
		}

		@Override
		public void onBeforeDownload(DownloadRequest request) {
			this.to.onBeforeDownload(request);
		}

		@Override
		public void onDownloadProgress(Download download) {
			this.to.onDownloadProgress(download);
		}

		@Override
		public void onDownloadDone(Download download) {
			this.to.onDownloadDone(download);
		}
	}
}
