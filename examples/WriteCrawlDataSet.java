/*
 * Writes an init, a success and an error partition of a crawl data set, then prints each partition
 * id with its type. Each writer sits in its own try-with-resources block, so it is closed before
 * the next one opens. Every write call takes a site key first, then a value: a URL string, a
 * record string or a CrawlError.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import com.ds.apollo.er.crawler.dset.CrawlDataSet;
import com.ds.apollo.er.crawler.dset.CrawlError;
import com.ds.apollo.er.crawler.dset.PartitionWriter;

/**
 * Writes a crawl data set with an init, a success and an error partition, then lists its partitions.
 * Run: java -cp target/crawler-dset.jar examples/WriteCrawlDataSet.java <datasets-dir> <data-set-id>
 */
public class WriteCrawlDataSet {

    public static void main(String[] args) throws Exception {
        // Creates the data sets directory and any missing parents if needed. Both command-line
        // arguments must be given, or indexing args fails.
        final Path dataSetsDir = Files.createDirectories(Paths.get(args[0]));
        final CrawlDataSet dataSet = new CrawlDataSet(dataSetsDir, args[1]);

        // Only the init writer takes a map, here with the single entry crawler=example.
        try (PartitionWriter<String> init = dataSet.openInitPartitionWriter(Collections.singletonMap("crawler", "example"))) {
            init.write("site-a", "http://a.example/");
            init.write("site-a", "http://a.example/news");
            init.write("site-b", "http://b.example/");
        }
        try (PartitionWriter<String> success = dataSet.openSuccessPartitionWriter()) {
            success.write("site-a", "record-a1");
            success.write("site-a", "record-a2");
            success.write("site-b", "record-b1");
            success.write("site-b", "record-b2");
        }
        try (PartitionWriter<CrawlError> errors = dataSet.openErrorPartitionWriter()) {
            errors.write("site-a", new CrawlError("record-a3", "java.io.IOException: timeout\n\tat Crawler.fetch", "a.example/3"));
            errors.write("site-b", new CrawlError("record-b3", "java.lang.IllegalStateException: bad page\n\tat Crawler.parse", "b.example/3"));
            errors.write("site-b", new CrawlError("record-b4", "java.io.IOException: 404\n\tat Crawler.fetch", "b.example/4"));
        }

        // Listing runs only after all three writers have been closed.
        for (String partitionId : dataSet.readPartitionIds()) {
            System.out.println(partitionId + " " + dataSet.getPartitionType(partitionId));
        }
    }
}
