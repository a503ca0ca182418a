/*
 * Checks CrawlDataSets.delete on two data sets sharing one temporary folder, one filled by
 * writeDataSet and one only constructed. Delete must remove the written set's folder, cope with
 * the other set without failing, and leave no folder for either while keeping the shared parent.
 */
package com.ds.apollo.er.crawler.dset;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class CrawlDataSetsTest {

    @TempDir
    Path dir;

    @Test
    void deleteRemovesTheDataSetFolderAndLeavesAMissingOneAlone() throws Exception {
        final CrawlDataSet written = new CrawlDataSet(dir, "written");
        CrawlDataSetTest.writeDataSet(written);
        final CrawlDataSet neverWritten = new CrawlDataSet(dir, "never-written");

        CrawlDataSets.delete(LoggerFactory.getLogger(CrawlDataSetsTest.class), written);
        // This call must return normally, since the test would otherwise fail before its checks.
        CrawlDataSets.delete(LoggerFactory.getLogger(CrawlDataSetsTest.class), neverWritten);

        assertFalse(Files.exists(written.getRootPath()));
        assertFalse(Files.exists(neverWritten.getRootPath()));
        assertTrue(Files.isDirectory(dir));
    }
}
