/*
 * Tests the command-line entry point end to end: each test fills a temporary sets folder through
 * CrawlDataSetTest.writeDataSet, runs the CLI through run, and checks either the printed text or
 * the HTML files it generates. run swaps standard output for an in-memory UTF-8 buffer for the
 * length of one call. The DUMP tests look for data set, partition, key and value text in that
 * output, while the HTML test reads the pages back by file names built from data set ids,
 * partition ids and key indexes.
 */
package com.ds.apollo.er.crawler.dset;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrawlDataSetCliTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so no test sees
     * another's data sets.
     */
    @TempDir
    Path dir;

    /** Runs the CLI with the given arguments and returns what it printed on standard output. */
    static String run(String... args) throws Exception {
        // The previous stream is kept so the finally block can restore it even when the CLI
        // throws; without that, later tests would print into this buffer.
        final PrintStream out = System.out;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush and an explicit UTF-8 encoding make each println reach the buffer and decode
        // back correctly below, whatever the platform charset.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8.name()));
        try {
            CrawlDataSetCli.run(args);
        } finally {
            System.setOut(out);
        }
        return new String(captured.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void dumpPrintsDataSetsPartitionsKeysAndValues() throws Exception {
        // The data set lives in a "set" subfolder of sets, and -D below points at sets, the folder
        // that holds the data sets.
        final List<String> ids = CrawlDataSetTest.writeDataSet(new CrawlDataSet(Files.createDirectories(dir.resolve("sets")), "set"));

        // DUMP is still given an -o folder; the test checks only what is printed.
        final String out = run("-c", "DUMP", "-D", dir.resolve("sets").toString(), "-o", dir.resolve("html").toString());

        assertTrue(out.contains("Data Set 'set'"), out);
        for (String id : ids) {
            assertTrue(out.contains("Partition '" + id + "'"), out);
        }
        // These are the fixed contents writeDataSet writes: both keys, two init URLs, the success
        // record and the error's record id.
        for (String text : new String[] { "site-a", "site-b", "http://a/1", "http://a/2", "record-a1", "record-b2" }) {
            assertTrue(out.contains(text), text);
        }
    }

    @Test
    void dumpOfOneDataSetLeavesTheOthersOut() throws Exception {
        final Path sets = Files.createDirectories(dir.resolve("sets"));
        CrawlDataSetTest.writeDataSet(new CrawlDataSet(sets, "first"));
        CrawlDataSetTest.writeDataSet(new CrawlDataSet(sets, "second"));

        // -d narrows the dump to one data set id, and the check on "first" holds only because
        // nothing printed for "second" contains that word.
        final String out = run("-c", "DUMP", "-D", sets.toString(), "-d", "second", "-o", dir.resolve("html").toString());

        assertTrue(out.contains("Data Set 'second'"), out);
        assertFalse(out.contains("first"), out);
    }

    @Test
    void helpAndArgumentErrors() throws Exception {
        // -h prints usage headed by the class's full name, and -D without -c also falls back to
        // usage instead of throwing.
        assertTrue(run("-h").startsWith("usage: " + CrawlDataSetCli.class.getName()));
        assertTrue(run("-D", dir.toString()).startsWith("usage: "));

        final String out = dir.resolve("html").toString();
        // Each bad argument escapes run as an IllegalArgumentException rather than usage text: an
        // empty -d, a -D folder that does not exist, and a command outside the enum, which
        // Enum.valueOf reports as "No enum constant".
        assertMessage("Invalid dataset", "-c", "DUMP", "-D", dir.toString(), "-d", "", "-o", out);
        assertMessage("Invalid data sets directory", "-c", "DUMP", "-D", dir.resolve("missing").toString(), "-o", out);
        assertMessage("No enum constant", "-c", "LIST", "-D", dir.toString(), "-o", out);
    }

    private static void assertMessage(String start, String... args) {
        // assertThrows returns the exception so its message prefix can be checked, and the full
        // message is shown on failure.
        final IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> run(args));
        assertTrue(e.getMessage().startsWith(start), e.getMessage());
    }

    @Test
    void generateHtmlWritesEveryPageAndTheStylesheets() throws Exception {
        final Path sets = Files.createDirectories(dir.resolve("sets"));
        final CrawlDataSet dataSet = new CrawlDataSet(sets, "set");
        final List<String> ids = CrawlDataSetTest.writeDataSet(dataSet);
        // The pause puts this partition's creation after the error partition's, so it comes fourth
        // in readPartitionIds, which get(3) below relies on.
        Thread.sleep(5);
        try (PartitionWriter<String> success = dataSet.openSuccessPartitionWriter()) {
            // Key and value carry non-ASCII characters (e acute and the euro sign) so the pages'
            // encoding is tested.
            success.write("site-\u00e9", "r\u00e9sum\u00e9 \u20ac");
        }
        final Path html = dir.resolve("html");

        // The generator writes datasets.html, dataset_<id>.html per data set, partition_<id>.html
        // per partition and partition_<id>_<n>.html per key, n being the key's index, plus a css
        // folder.
        run("-c", "GENERATE_HTML", "-D", sets.toString(), "-o", html.toString());

        assertTrue(read(html, "datasets.html").contains("href=\"dataset_set.html\""));
        final String dataSetPage = read(html, "dataset_set.html");
        for (String id : ids) {
            assertTrue(dataSetPage.contains("href=\"partition_" + id + ".html\""), id);
            assertTrue(read(html, "partition_" + id + ".html").contains("href=\"partition_" + id + "_0.html\""), id);
        }
        // The init partition's page shows its metadata, here the "crawler" entry passed to
        // openInitPartitionWriter.
        assertTrue(read(html, "partition_" + ids.get(0) + ".html").contains("crawler"));
        // Init partition: site-a is key 0, site-b key 1
        final String initKeyPage = read(html, "partition_" + ids.get(0) + "_0.html");
        assertTrue(initKeyPage.contains("site-a") && initKeyPage.contains("http://a/1") && initKeyPage.contains("http://a/2"));
        assertTrue(read(html, "partition_" + ids.get(0) + "_1.html").contains("http://b/1"));
        assertTrue(read(html, "partition_" + ids.get(1) + "_0.html").contains("record-a1"));
        final String errorKeyPage = read(html, "partition_" + ids.get(2) + "_0.html");
        assertTrue(errorKeyPage.contains("record-b2") && errorKeyPage.contains("b/2"), errorKeyPage);
        // Stack trace text is HTML-escaped, so <timeout> appears as &lt;timeout&gt;.
        assertTrue(errorKeyPage.contains("java.io.IOException: &lt;timeout&gt;"), errorKeyPage);
        // Pages are UTF-8 whatever the platform charset (the tests run under US-ASCII, see pom.xml)
        final String accentsPage = read(html, "partition_" + new ArrayList<>(dataSet.readPartitionIds()).get(3) + "_0.html");
        assertTrue(accentsPage.contains("<h1>site-\u00e9</h1>") && accentsPage.contains("r\u00e9sum\u00e9 \u20ac"), accentsPage);
        for (String css : new String[] { "bootstrap.min.css", "bootstrap-reboot.min.css", "main.css" }) {
            // Only that each stylesheet is non-empty is checked, not its content.
            assertTrue(Files.size(html.resolve("css").resolve(css)) > 0, css);
        }
    }

    private static String read(Path dir, String file) throws Exception {
        // Decoding as UTF-8 makes the accents check fail if a page was written in another charset.
        return new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.UTF_8);
    }
}
