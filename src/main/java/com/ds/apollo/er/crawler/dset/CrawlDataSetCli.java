/*
 * Command-line entry point that parses options with Apache Commons CLI, prepares an HTML output
 * directory, and resolves a data sets directory plus a sorted set of data set names. It then
 * either prints each data set via CrawlDataSet.dump or passes the whole set to
 * CrawlDataSetHtmlGenerator.generateHtml. main wraps run so that any exception becomes exit code
 * 1, while run itself returns early after printing help on a parse error or -h. The static OPTIONS
 * registry is filled once at class load and shared by parsing and help output.
 */
package com.ds.apollo.er.crawler.dset;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrawlDataSetCli {

    private static final Logger LOGGER = LoggerFactory.getLogger(CrawlDataSetCli.class);

    /**
     * Relative path, so it resolves against the working directory at run time; the data sets
     * default behaves the same way.
     */
    private static final String DEFAULT_HTML_OUTPUT_DIR = "generated-html";

    private static final Path DEFAULT_HTML_OUTPUT_DIR_PATH = Paths.get(DEFAULT_HTML_OUTPUT_DIR);

    private static final String DATASET_DEFAULT_DIRECTORY = "crawl-datasets";

    private static final Option OPT_DATASET = Option.builder("d").longOpt("dataset").hasArg(true).desc("Data set").build();

    /**
     * The description embeds the absolute path computed when the class loads, so help text shows
     * the working directory the JVM started in.
     */
    private static final Option OPT_DATASETS_DIR = Option.builder("D").longOpt("datasets-dir").hasArg(true)
            .desc("Data sets directory (default is '" + Paths.get(DATASET_DEFAULT_DIRECTORY).toAbsolutePath().toString() + "')")
            .build();

    private static final Option OPT_HTML_OUTPUT_DIR = Option.builder("o").longOpt("html-output-dir").hasArg(true)
            .desc("HTML Output directory (default is '" + DEFAULT_HTML_OUTPUT_DIR_PATH.toAbsolutePath().toString() + "')").build();

    /**
     * Marked required, so omitting -c makes parse throw ParseException, and run prints help
     * instead of executing anything.
     */
    private static final Option OPT_COMMAND = Option.builder("c").longOpt("command").hasArg(true).required()
            .desc("Command: " + Arrays.toString(Command.values())).build();

    private static final Option OPT_HELP = Option.builder("h").longOpt("help").desc("Print this message").build();

    private static final String CMD_LINE_SYNTAX = CrawlDataSetCli.class.getName();

    private static final Options OPTIONS = new Options();

    /**
     * Values must be given to -c exactly as spelled, e.g. GENERATE_HTML; Command.valueOf is
     * case-sensitive and throws IllegalArgumentException for anything else, which main turns into
     * exit code 1.
     */
    private enum Command {
        GENERATE_HTML, DUMP
    }

    static {
        // Every Option constant must be registered here, or the parser rejects it as unrecognized
        // and help omits it.
        OPTIONS.addOption(OPT_DATASET);
        OPTIONS.addOption(OPT_DATASETS_DIR);
        OPTIONS.addOption(OPT_HELP);
        OPTIONS.addOption(OPT_COMMAND);
        OPTIONS.addOption(OPT_HTML_OUTPUT_DIR);
    }

    public static void main(String[] args) {

        int exitCode = 0;

        try {
            run(args);

        } catch (Exception e) {
            LOGGER.error("An unexpected error happened: '{}'", e.getMessage(), e);
            exitCode = 1;

        } finally {
            // Exit happens in finally, so the JVM terminates with 0 whenever run returns normally,
            // including after printing help for a parse error.
            System.exit(exitCode);
        }
    }

    public static void run(String[] args) throws Exception {

        // Parse command line
        final HelpFormatter formatter = new HelpFormatter();
        final CommandLineParser parser = new DefaultParser();
        final CommandLine line;

        try {
            line = parser.parse(OPTIONS, args);

        } catch (ParseException e) {
            // Because -c is required, even a lone -h fails parsing and the help is printed from
            // this branch rather than the -h check below.
            System.err.println(e.getMessage());
            formatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
            return;
        }

        // Display help & exit if needed
        if (line.hasOption(OPT_HELP.getOpt())) {
            formatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
            return;
        }

        final Path htmlOutputDir = parseHtmlOutputDir(line);

        // The output directory is created before the command is read, so it appears even when the
        // command is DUMP.
        if (Files.notExists(htmlOutputDir)) {
            try {
                Files.createDirectories(htmlOutputDir);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // Re-checked after creation because a regular file at that path makes notExists false,
        // skipping creation, and only isDirectory catches it.
        if (Files.notExists(htmlOutputDir) || !Files.isDirectory(htmlOutputDir)) {
            throw new IllegalArgumentException("Invalid output directory: '" + htmlOutputDir.toAbsolutePath().toString()
                    + "' does not exists or is not a valid directory");
        }

        final Command command = Command.valueOf(line.getOptionValue(OPT_COMMAND.getOpt()));

        // Parse data sets directory option
        final Path dataSetsDir = parseDataSetsDir(line);

        if (Files.notExists(dataSetsDir) || !Files.isDirectory(dataSetsDir)) {
            throw new IllegalArgumentException("Invalid data sets directory: '" + dataSetsDir.toAbsolutePath().toString()
                    + "' does not exists or is not a valid directory");
        }

        // Parse data set option, defaulting to every entry of the data sets directory
        final SortedSet<String> dataSets = new TreeSet<>();

        // With -d, only that single name is used; it is not checked against the directory contents
        // here.
        if (line.hasOption(OPT_DATASET.getOpt())) {

            dataSets.add(parseDataSet(line));

        } else {

            // Every entry name is collected, regular files and subdirectories alike; the TreeSet
            // orders them alphabetically and drops duplicates, so output order is deterministic.
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dataSetsDir)) {

                for (Path file : files) {

                    final Path fileName = file.getFileName();

                    // getFileName returns null for a path with zero name elements; such entries
                    // are skipped rather than added.
                    if (fileName != null) {
                        dataSets.add(fileName.toString());
                    }
                }

            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        switch (command) {

        case DUMP:
            System.out.format("Dump data sets from '%s'", dataSetsDir.toAbsolutePath().toString());
            System.out.println();
            System.out.println("==========================================");
            // Names are listed first as a header, then each data set is loaded from dataSetsDir
            // and dumped in the same sorted order.
            for (String dataSetId : dataSets) {
                System.out.println(dataSetId);
            }
            System.out.println();

            for (String dataSetId : dataSets) {
                (new CrawlDataSet(dataSetsDir, dataSetId)).dump(System.out);
            }
            break;

        case GENERATE_HTML:
            System.out.format("Generate HTML for data sets from '%s' - Output directory: '%s'", dataSetsDir.toAbsolutePath().toString(),
                    htmlOutputDir.toAbsolutePath().toString());
            System.out.println();
            System.out.println("==========================================");

            // The generator receives both directories and the full sorted set; per-data-set work
            // happens inside it.
            CrawlDataSetHtmlGenerator.generateHtml(htmlOutputDir, dataSetsDir, dataSets);

            System.out.println("==========================================");
            System.out.println("HTML generation done");
            break;

        default:
            // Reached only if a constant is added to Command without a matching case, so the
            // switch fails loudly instead of silently doing nothing.
            throw new UnsupportedOperationException(command.toString());
        }
    }

    private static final Path parseHtmlOutputDir(CommandLine line) {

        // getOptionValue returns the default when -o is absent; a value that is only whitespace
        // trims to empty and is rejected below, e.g. -o ' ' throws.
        final String value = line.getOptionValue(OPT_HTML_OUTPUT_DIR.getOpt(), DEFAULT_HTML_OUTPUT_DIR).trim();

        if (value != null && !value.isEmpty()) {
            return Paths.get(value);
        }

        throw new IllegalArgumentException("Invalid HTML output dir: can't be null or empty");
    }

    private static final String parseDataSet(CommandLine line) {

        // Called only after hasOption confirmed -d is present, so the null default is not what
        // gets trimmed here.
        final String value = line.getOptionValue(OPT_DATASET.getOpt(), null).trim();

        if (value != null && !value.isEmpty()) {
            return value;
        }

        throw new IllegalArgumentException("Invalid dataset: can't be null or empty");
    }

    private static final Path parseDataSetsDir(CommandLine line) {

        // Falls back to crawl-datasets relative to the working directory when -D is absent;
        // whitespace-only values are rejected as with -o.
        final String value = line.getOptionValue(OPT_DATASETS_DIR.getOpt(), DATASET_DEFAULT_DIRECTORY).trim();

        if (value != null && !value.isEmpty()) {
            return Paths.get(value);
        }

        throw new IllegalArgumentException("Invalid datasets dir: can't be null or empty");
    }
}
