package com.ds.apollo.er.crawler.dset;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrawlDataSetCliTest {

    @TempDir
    Path dir;

    /** Runs the CLI with the given arguments and returns what it printed on standard output. */
    static String run(String... args) throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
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
        final List<String> ids = CrawlDataSetTest.writeDataSet(new CrawlDataSet(Files.createDirectories(dir.resolve("sets")), "set"));

        final String out = run("-c", "DUMP", "-D", dir.resolve("sets").toString(), "-o", dir.resolve("html").toString());

        assertTrue(out.contains("Data Set 'set'"), out);
        for (String id : ids) {
            assertTrue(out.contains("Partition '" + id + "'"), out);
        }
        for (String text : new String[] { "site-a", "site-b", "http://a/1", "http://a/2", "record-a1", "record-b2" }) {
            assertTrue(out.contains(text), text);
        }
    }
}
