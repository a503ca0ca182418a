package com.ds.apollo.er.crawler.dset;

import freemarker.core.HTMLOutputFormat;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to generate HTML files from crawl datasets data.
 */
public final class CrawlDataSetHtmlGenerator {

	private static final Logger LOGGER = LoggerFactory.getLogger(CrawlDataSetHtmlGenerator.class);

	/**
	 * Timestamps are shown in the JVM's default zone, so the same data renders differently on
	 * hosts with different zone settings.
	 */
	private static final DateTimeFormatter PARTITION_DATE_TIME_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME
			.withZone(ZoneId.systemDefault());

	private static final String TPL_DATASETS = "datasets.ftlh";
	private static final String TPL_DATASET = "dataset.ftlh";
	private static final String TPL_PARTITION = "partition.ftlh";
	private static final String TPL_PARTITION_DATA = "partition_data.ftlh";
	private static final String TPL_PARTITION_ERROR_DATA = "partition_error_data.ftlh";

	private static final String HTML_EXT = ".html";

	private static final String CSS_DIR = "css";
	/**
	 * HashSet gives no fixed copy order; the set is wrapped read-only after filling.
	 */
	private static final Set<String> CSS_FILES;
	static {
		final Set<String> files = new HashSet<>();
		files.add("bootstrap-reboot.min.css");
		files.add("bootstrap.min.css");
		files.add("main.css");
		CSS_FILES = Collections.unmodifiableSet(files);
	}

	private CrawlDataSetHtmlGenerator() {
		// Stateless
	}

	/**
	 * Generate HTML files from crawl datasets data.
	 * 
	 * @param outputDir
	 *                     output directory for the HTML files
	 * @param dataSetsDir
	 *                     root directory where the datasets are located
	 * @param dataSetIds
	 *                     IDs of the datasets to process
	 * @throws IOException
	 *                          if an error occurred while accessing datasets data or
	 *                          writing HTML file
	 * @throws TemplateException
	 *                          if an error occured with templates
	 * @throws URISyntaxException
	 */
	public static void generateHtml(final Path outputDir, final Path dataSetsDir, final Set<String> dataSetIds)
			throws IOException, URISyntaxException, TemplateException {

		final Configuration configuration = new Configuration(Configuration.VERSION_2_3_26);
		// Templates and CSS are looked up from the classpath root, not the file system.
		configuration.setClassForTemplateLoading(CrawlDataSetHtmlGenerator.class, "/");
		configuration.setDefaultEncoding(StandardCharsets.UTF_8.name());
		// Template errors are thrown to the caller as TemplateException instead of being printed
		// into the generated page.
		configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
		configuration.setOutputFormat(HTMLOutputFormat.INSTANCE);
		// FreeMarker does not log the exception itself, because it is thrown to the caller anyway.
		configuration.setLogTemplateExceptions(false);

		// Create CSS folder
		final Path cssDir = outputDir.resolve(CSS_DIR);
		// createDirectories also creates missing parents of the output directory.
		if (Files.notExists(cssDir)) {
			Files.createDirectories(cssDir);
			LOGGER.debug("Created CSS directory '" + cssDir.toAbsolutePath().toString() + "'");
		}
		// Copy CSS files
		for (final String cssFile : CSS_FILES) {
			// Each listed file must exist under /css on the classpath; REPLACE_EXISTING overwrites
			// copies from an earlier run.
			Files.copy(CrawlDataSetHtmlGenerator.class.getResourceAsStream("/" + CSS_DIR + "/" + cssFile),
					cssDir.resolve(cssFile), StandardCopyOption.REPLACE_EXISTING);
			LOGGER.debug("Copied CSS file '" + cssFile + "'");
		}

		// =================
		// Data sets summary
		// =================
		final Map<String, Object> model = new HashMap<>();
		// Relies on the natural ordering of CrawlDataSetDetails; two details that compare as equal
		// are kept only once.
		final SortedSet<CrawlDataSetDetails> dataSetsDetails = new TreeSet<>();
		for (final String dataSetId : dataSetIds) {
			dataSetsDetails.add(createDataSetDetails(dataSetsDir, dataSetId));
		}
		model.put("dataSetsDetails", dataSetsDetails);

		// Process datasets summary template
		final Template datasetsTemplate = configuration.getTemplate(TPL_DATASETS);
		final Path datasetsFile = outputDir.resolve("datasets" + HTML_EXT);
		try (final BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter(Files.newOutputStream(datasetsFile), StandardCharsets.UTF_8));) {
			datasetsTemplate.process(model, writer);
		}
		LOGGER.debug("Created datasets file '" + datasetsFile.toAbsolutePath().toString() + "'");

		// ====================
		// Process data sets...
		// ====================
		for (final String dataSetId : dataSetIds) {

			final CrawlDataSet dataSet = new CrawlDataSet(dataSetsDir, dataSetId);

			// Partitions of this data set
			final Set<String> partitionIds = dataSet.readPartitionIds();

			// Partitions details per key
			final SortedMap<String, Set<PartitionDetails>> partitionsDetailsPerKey = new TreeMap<>();
			// Partition headers are read here to build the summary, then read again for each
			// partition page below.
			final Set<PartitionDetails> partitionsDetails = new TreeSet<>();
			for (final String partitionId : partitionIds) {
				final PartitionDetails details = createPartitionDetails(dataSet.readPartitionHeader(partitionId));
				partitionsDetails.add(details);

				// A partition is listed under every key it holds values for; within one key the
				// HashSet keeps no order.
				for (final String key : details.getNbDataValuesPerKey().keySet()) {
					partitionsDetailsPerKey.computeIfAbsent(key, k -> new HashSet<>()).add(details);
				}
			}

			// ============
			// Data set
			// ============
			final Map<String, Object> datasetModel = new HashMap<>();
			datasetModel.put("dataSetDetails", createDataSetDetails(dataSetsDir, dataSetId));
			datasetModel.put("partitionsDetails", partitionsDetails);
			datasetModel.put("partitionsDetailsPerKey", partitionsDetailsPerKey);

			// Process datatype dataset template
			final Template datasetTemplate = configuration.getTemplate(TPL_DATASET);
			// The dataset ID goes into the file name unchanged, so it must be valid as part of a
			// file name.
			final Path datasetFile = outputDir.resolve("dataset" + "_" + dataSetId + HTML_EXT);
			try (final BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(Files.newOutputStream(datasetFile), StandardCharsets.UTF_8));) {
				datasetTemplate.process(datasetModel, writer);
			}
			LOGGER.debug("Created dataset file '" + datasetFile.toAbsolutePath().toString() + "'");

			// ==========
			// Partitions
			// ==========
			for (final String partitionId : partitionIds) {
				final PartitionDetails details = createPartitionDetails(dataSet.readPartitionHeader(partitionId));
				final Map<String, Object> partitionModel = new HashMap<>();
				partitionModel.put("partitionDetails", details);

				// Process partition file template
				final Template partitionTemplate = configuration.getTemplate(TPL_PARTITION);
				// Data files for this partition use the same prefix plus a numeric suffix, see
				// createPartitionDataFile.
				final Path partitionFile = outputDir.resolve("partition" + "_" + partitionId + HTML_EXT);
				try (final BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(Files.newOutputStream(partitionFile), StandardCharsets.UTF_8));) {
					partitionTemplate.process(partitionModel, writer);
				}
				LOGGER.debug("Created partition file '" + partitionFile.toAbsolutePath().toString() + "'");

				// =============
				// Partition data files
				// =============
				switch (details.getType()) {
				case ERROR:
					final Partition<CrawlError> errorPartition = dataSet.readErrorPartition(partitionId);
					// Error partitions hold CrawlError values and need their own template; INIT
					// and SUCCESS both hold strings and share one.
					createPartitionDataFile(configuration.getTemplate(TPL_PARTITION_ERROR_DATA), details,
							errorPartition, outputDir);
					break;
				case INIT:
					final Partition<String> initPartition = dataSet.readInitPartition(partitionId);
					createPartitionDataFile(configuration.getTemplate(TPL_PARTITION_DATA), details, initPartition,
							outputDir);
					break;
				case SUCCESS:
					final Partition<String> partition = dataSet.readSuccessPartition(partitionId);
					createPartitionDataFile(configuration.getTemplate(TPL_PARTITION_DATA), details, partition,
							outputDir);
					break;
				default:
					throw new UnsupportedOperationException(details.getType().toString());
				}
			}

		}
	}

	/**
	 * Create partition data files from a partition, one file per key.
	 * 
	 * @param template
	 *                         template to use, must iterates through partition
	 *                         values for each key
	 * @param partitionDetails
	 *                         partition details to use, must comes from the
	 *                         partition file
	 * @param partition
	 *                         partition to read the data from,
	 * @param outputDir
	 *                         output directory for the HTML file
	 * @throws IOException
	 *                          if an error occurred while writing
	 * @throws TemplateException
	 *                          if an error occured with template
	 */
	private static <T> void createPartitionDataFile(final Template template, final PartitionDetails partitionDetails,
			final Partition<T> partition, final Path outputDir) throws IOException, TemplateException {

		// Process partition to create one subfile per key...
		int index = 0;
		// Files are numbered 0, 1, 2… in the iteration order of getData(); an empty map writes no
		// data file.
		for (final Entry<String, SortedSet<T>> entry : partition.getData().entrySet()) {
			final Map<String, Object> model = new HashMap<>();
			model.put("key", entry.getKey());
			model.put("values", entry.getValue());
			model.put("partitionDetails", partitionDetails);

			// Process partition file template
			final Path partitionDataFile = outputDir
					.resolve("partition" + "_" + partitionDetails.getId() + "_" + (index++) + HTML_EXT);
			try (final BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(Files.newOutputStream(partitionDataFile), StandardCharsets.UTF_8));) {
				template.process(model, writer);
			}
			LOGGER.debug("Created partition data file '" + partitionDataFile.toAbsolutePath().toString() + "'");
		}
	}

	/**
	 * Create a partition details from a partition header.
	 * 
	 * @param partitionHeader
	 *                            partition header to use
	 * @return partition details
	 */
	private static PartitionDetails createPartitionDetails(final PartitionHeader partitionHeader) {
		return new PartitionDetails(partitionHeader, PARTITION_DATE_TIME_FORMATTER);
	}

	/**
	 * Create a data set details from existing data set data.
	 * 
	 * @param dataSetsDir
	 *                      root directory where the datasets are located
	 * @param dataSetId
	 *                      data set ID
	 * @return data set details
	 * @throws IOException
	 *                          if an error occurred while reading data
	 */
	private static CrawlDataSetDetails createDataSetDetails(final Path dataSetsDir, final String dataSetId)
			throws IOException {

		final CrawlDataSet dataSet = new CrawlDataSet(dataSetsDir, dataSetId);

		// Partitions of this data set
		final Set<String> partitionIds = dataSet.readPartitionIds();
		// Stays null when the dataset has no partitions.
		String latestCreation = null;
		// Keys are collected in a set, so a key found in several partitions of the same type
		// counts once. For example, {k1,k2} and {k2,k3} give 3 keys.
		final SortedMap<String, Set<String>> partitionKeysPerDatatype = new TreeMap<>();
		final SortedMap<String, Integer> partitionDatavalueCount = new TreeMap<>();
		final SortedMap<String, Integer> partitionCntPerDatatype = new TreeMap<>();

		// =============
		// Partitions...
		// =============
		for (final String partitionId : partitionIds) {
			final PartitionHeader partitionHeader = dataSet.readPartitionHeader(partitionId);

			// Latest creation
			if (latestCreation == null) {
				// The first partition seeds the value; later ones replace it only when their
				// formatted text sorts higher.
				latestCreation = partitionHeader.getCreationDateTimeAsString(PARTITION_DATE_TIME_FORMATTER);
			} else if (partitionHeader.getCreationDateTimeAsString(PARTITION_DATE_TIME_FORMATTER)
					.compareTo(latestCreation) > 0) {
				latestCreation = partitionHeader.getCreationDateTimeAsString(PARTITION_DATE_TIME_FORMATTER);
			}

			// Keys per type
			partitionKeysPerDatatype.computeIfAbsent(partitionHeader.getType(), x -> new HashSet<>())
					.addAll(partitionHeader.getNbDataValuesPerKey().keySet());

			// Count data values and partitions per type
			final Integer prevDatavalues = partitionDatavalueCount.get(partitionHeader.getType());
			// Total of the per-key counts, e.g. {k1=3, k2=4} gives 7, which is added to the
			// running total for this type. The sum is int arithmetic, so very large counts wrap
			// instead of failing.
			final int nbValuesForThisHeader = partitionHeader.getNbDataValuesPerKey().values().stream()
					.mapToInt(Integer::intValue).sum();
			if (prevDatavalues == null) {
				partitionDatavalueCount.put(partitionHeader.getType(), nbValuesForThisHeader);
			} else {
				partitionDatavalueCount.put(partitionHeader.getType(), prevDatavalues + nbValuesForThisHeader);
			}
			// Counts partitions, not values, per type.
			final Integer prevCnt = partitionCntPerDatatype.get(partitionHeader.getType());
			if (prevCnt == null) {
				partitionCntPerDatatype.put(partitionHeader.getType(), 1);
			} else {
				partitionCntPerDatatype.put(partitionHeader.getType(), prevCnt + 1);
			}
		}

		// Compute number of keys per type
		final SortedMap<String, Integer> nbKeysPerDatatype = new TreeMap<>();
		for (final Entry<String, Set<String>> entry : partitionKeysPerDatatype.entrySet()) {
			// The set size is the number of distinct keys for this type across all its partitions.
			nbKeysPerDatatype.put(entry.getKey(), entry.getValue().size());
		}

		return new CrawlDataSetDetails(dataSetId, latestCreation, nbKeysPerDatatype, partitionDatavalueCount,
				partitionCntPerDatatype);
	}

}
