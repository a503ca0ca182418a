/*
 * Removes a crawl data set's whole directory tree from disk, logging each deleted file and
 * directory. A missing root path is logged and treated as already done, so repeat calls are
 * harmless.
 */
package com.ds.apollo.er.crawler.dset;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.slf4j.Logger;

public class CrawlDataSets {

	public static final void delete(final Logger logger, final CrawlDataSet set) throws IOException {

		logger.info("Start deletion of data set '{}'", set.getId());

		// Check exists
		if (!Files.exists(set.getRootPath())) {
			logger.info("Nothing to do, path '{}' does not exist.", set.getRootPath());
			return;
		}

		// Delete related data
		Files.walkFileTree(set.getRootPath(), new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException {
				// Directories are deleted after their entries have been visited, because
				// Files.delete refuses a non-empty directory.
				Files.delete(dir);
				logger.info("Deleted '{}'", dir.toAbsolutePath());
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
				// An IOException here propagates out of walkFileTree and stops the deletion
				// partway, leaving the remaining entries on disk.
				Files.delete(file);
				logger.info("Deleted '{}'", file.toAbsolutePath());
				return FileVisitResult.CONTINUE;
			}
		});

		logger.info("Data set '{}' deleted successfully", set.getId());
	}

	private CrawlDataSets() {
		// Utility class
	}
}
