/*
 * Merges serialized Lucene index fragments that arrive as input records into one set of indexes in
 * a new folder under the configured repository path. init reads the HdfsRepositoryPath parameter,
 * and setInputData picks the input channel. The single output channel's iterator does all the work
 * inside hasNext: it creates the output folders, opens the extraction and TLA writers on them, and
 * writes each incoming record's bytes to a local temp file named by the record's first field. It
 * then merges those files in sorted name order, choosing the target index from the name part
 * before the first hyphen. No records are ever emitted; hasNext returns false and next throws.
 */
package com.qualara.ta.components.update;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageUpdaterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionWriterLucene;
import com.ibm.spss.textanalytics.tla.TLAWriterLucene;
import com.ibm.spss.textanalytics.utils.FileUtils;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.ta.common.AsHdfsLuceneDirectory;
import com.qualara.ta.common.TAProperties;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Acts as a record producer whose only effect is the merge side effect; the output channel carries
 * no data.
 */
public class MergeIndex implements AnalyticComponent, RecordProducer {

	private static final Logger log = LogManager.getLogger(MergeIndex.class);
	/**
	 * The first non-custom channel chosen in setInputData; it stays null if that method found
	 * none.
	 */
	private RecordChannel input;

	/**
	 * Set in init; each merge run creates its output under updateIndex-reducer/<random uuid>
	 * beneath this root.
	 */
	private String hdfsRepositoryPath = null;


	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {

		// Yields exactly one channel: the first call to next clears the flag, so hasNext is false
		// from then on.
		return new Traversable<RecordChannel>() {

			boolean next= true;
			@Override
			public boolean hasNext() {
				return next;
			}

			@Override
			public RecordChannel next() {
				next=false;
				return new RecordChannel() {

					@Override
					public String getName() {
						return "XtrRecord";
					}

					@Override
					public RecordIterator getRecordIterator() {

						return new RecordIterator() {

							// Taken from the input channel when this iterator is built, so each
							// getRecordIterator call drains a fresh input iterator.
							RecordIterator it = input.getRecordIterator();

							@Override
							public boolean hasNext() {
								// The whole merge runs here, not in next; each call repeats it in
								// a new uuid folder and then reports no records.
								processIndexRecords();
								return false;
							}

							private void processIndexRecords() {
								try {

									// A random name gives this run its own output folder, so
									// separate runs do not write into the same index directories.
									String uuid = UUID.randomUUID().toString();

									// HDFS output directory for the merged indexes
									Path repositoryOutputDir = new Path(hdfsRepositoryPath).appendPart("updateIndex-reducer").appendPart(uuid);
									FileSystemProvider fs = (FileSystemProvider)ServiceRegistrar.get().getService(FileSystemProvider.class);
									fs.createFolder(repositoryOutputDir, true);
									if( log.isEnabled(Level.INFO))log.info("Putting updated indexes in "+repositoryOutputDir);

									// HDFS merged index destination directories
									Path leadtermOutputDir = repositoryOutputDir.appendPart("leadterm");
									fs.createFolder(leadtermOutputDir, true);
									AsHdfsLuceneDirectory hdfsLuceneDirectoryLeadTerm = new AsHdfsLuceneDirectory(leadtermOutputDir.asString(), fs);

									Path typeOutputDir = repositoryOutputDir.appendPart("type");
									fs.createFolder(typeOutputDir, true);
									AsHdfsLuceneDirectory hdfsLuceneDirectoryType = new AsHdfsLuceneDirectory(typeOutputDir.asString(), fs);

									// Init FE index merger
									//   using index directories on HDFS
									ExtractionWriterLucene extractionIndexMerger = new ExtractionWriterLucene();
									extractionIndexMerger.setTermDirectory(hdfsLuceneDirectoryLeadTerm);
									extractionIndexMerger.setTypeDirectory(hdfsLuceneDirectoryType);
									// Both directories are assigned before open, which takes no
									// arguments and so works on what was set beforehand.
									extractionIndexMerger.open();

									TLAWriterLucene tlaIndexMerger = new TLAWriterLucene();
									Path tlaOutputDir = repositoryOutputDir.appendPart("tlalead");
									fs.createFolder(tlaOutputDir, true);
									AsHdfsLuceneDirectory hdfsLuceneDirectoryTla = new AsHdfsLuceneDirectory(tlaOutputDir.asString(), fs);

									Path termPatternOutputDir = repositoryOutputDir.appendPart("leadtermpattern");
									fs.createFolder(termPatternOutputDir, true);
									AsHdfsLuceneDirectory hdfsLuceneDirectoryTermPattern = new AsHdfsLuceneDirectory(termPatternOutputDir.asString(), fs);

									Path typePatternOutputDir = repositoryOutputDir.appendPart("typepattern");
									fs.createFolder(typePatternOutputDir, true);
									AsHdfsLuceneDirectory hdfsLuceneDirectoryTypePattern = new AsHdfsLuceneDirectory(typePatternOutputDir.asString(), fs);

									tlaIndexMerger.setTlaIndexDirectory(hdfsLuceneDirectoryTla);
									tlaIndexMerger.setTermPatternIndexDirectory(hdfsLuceneDirectoryTermPattern);
									tlaIndexMerger.setTypePatternIndexDirectory(hdfsLuceneDirectoryTypePattern);
									// As with the extraction writer, the three TLA directories are
									// set first and open comes last.
									tlaIndexMerger.open();

									// Copy the incoming indexes to a unique local temp directory,
									//   then merge them in file name order
									String mergeindexUUID = "mergeindex_"+UUID.randomUUID().toString();

									// A random suffix keeps this run's temp files apart from other
									// runs sharing the local temp directory.
									String sdir = TAProperties.LOCAL_FS_TEMP_DIR+File.separator+mergeindexUUID;
									File dir  = new File(sdir);
									dir.mkdirs();
									// One local file per record, named by its kind; two records
									// with the same kind share a name, so the later one overwrites
									// the earlier file.
									while(it.hasNext()){
										Record r = it.next();
										saveIndexInLocalFile(sdir, r);
									}

									// Sorting is by plain string order, so for names ending -2 and
									// -10 the -10 file merges first, because '1' sorts before '2'.
									List<String> lfiles = Arrays.asList(dir.list());
									Collections.sort(lfiles);
									for (String sfile : lfiles) {
										String filepath = sdir+File.separator+sfile;
										mergeIndex(extractionIndexMerger,tlaIndexMerger,filepath);
									}

									// Clean local fs temp directory
									FileUtils.deletePath(sdir, true);

									extractionIndexMerger.close();
									tlaIndexMerger.close();

								} catch (IOException e) {
									// hasNext cannot throw checked exceptions, so I/O failures
									// surface as unchecked ones.
									throw new RuntimeException(e);
								}

							}

							// Field 0 must be a StringVal holding the file name, and field 1 an
							// OpaqueVal holding the serialized index bytes.
							private void saveIndexInLocalFile(String sdir, Record r) {
								try {
									// Save index in local file system
									InputStream inputStream;
									String skind = ((StringVal)r.getField((short)0)).getVal();
									inputStream = new BufferedInputStream(((OpaqueVal)r.getField((short)1)).asInputStream());
									byte[] bytes = IOUtils.toRawBytes(inputStream, true);
									String filepath = sdir+File.separator+skind;
									// FileOutputStream replaces any existing file with the same
									// name rather than appending.
									FileOutputStream fileOuputStream = new FileOutputStream(filepath);
									fileOuputStream.write(bytes);
									fileOuputStream.close();
									if( log.isEnabled(Level.INFO))log.info("SAVE INDEX IN LOCAL FS: "+filepath+": "+bytes.length);
								} catch (IOException e) {
									throw new RuntimeException(e);
								}
							}

							// Reads the whole file into memory and routes it by name: for example
							// "INDEX_TYPEPATTERN-3" yields the prefix INDEX_TYPEPATTERN, so the
							// bytes go to mergeTypePatternIndex.
							private void mergeIndex(ExtractionWriterLucene extractionIndexMerger,
													TLAWriterLucene tlaIndexMerger, String filepath) {
								try {
									File file = new File(filepath);
									InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
									byte[] bytes = IOUtils.toRawBytes(inputStream, true);
									if( log.isEnabled(Level.INFO))log.info("MERGE "+filepath+": "+bytes.length);

									Path path = new Path(filepath);
									String filename = path.lastPart();
									// A name with no hyphen gives indexOf -1, and substring then
									// throws; a prefix that is not an IndexName constant makes
									// valueOf throw IllegalArgumentException.
									StorageUpdaterLucene.IndexName indexName = StorageUpdaterLucene.IndexName.valueOf(filename.substring(0, filename.indexOf("-")));
									// An IndexName constant not matched in this chain is skipped
									// without merging.
									if (indexName.equals(StorageUpdaterLucene.IndexName.INDEX_TERM_______))
										extractionIndexMerger.mergeTermIndex(bytes);
									else if (indexName.equals(StorageUpdaterLucene.IndexName.INDEX_TYPE_______))
										extractionIndexMerger.mergeTypeIndex(bytes);
									else if (indexName.equals(StorageUpdaterLucene.IndexName.INDEX_TERMPATTERN))
										tlaIndexMerger.mergeTermPatternIndex(bytes);
									else if (indexName.equals(StorageUpdaterLucene.IndexName.INDEX_TYPEPATTERN))
										tlaIndexMerger.mergeTypePatternIndex(bytes);
									else if (indexName.equals(StorageUpdaterLucene.IndexName.INDEX_TLADETAIL__))
										tlaIndexMerger.mergeTlaDetailIndex(bytes);
								} catch (StorageException e) {
									// Storage and I/O failures are both rethrown unchecked, which
									// aborts the merge loop in processIndexRecords.
									throw new RuntimeException(e);
								} catch (IOException e) {
									throw new RuntimeException(e);
								}
							}

							@Override
							public Record next() {
								// Since hasNext always returns false, a caller following the
								// iterator contract never reaches this.
								throw new RuntimeException();
							}

							@Override
							public float getProgress() {
								// Progress is that of the input being drained, the only measurable
								// work.
								return it.getProgress();
							}
						};
					}

					@Override
					public DataModel getDataModel() {
						// Declares one discrete string field, "kind"; no record is ever produced
						// under this model.
						return new DataModel() {
							{
								fields = new Fields() {
									{
										addField(new Field() {
											{
												name="kind";
												storage=Storage.STRING;
												measure=Measure.DISCRETE;
											}
										});
									}
								};
							}
						};
					}
				};
			}

		};
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ComponentDescriptor() {

			@Override
			public String getDescription() {
				return "MergeIndex reduce function";
			}

			@Override
			public String getVendor() {
				return "Example Vendor";
			}

			@Override
			public String getCopyright() {
				return "Copyright Example Vendor 2014";
			}

			@Override
			public String getVersion() {
				return "0.1";
			}

			@Override
			public Parameters getSupportedParameters() {
				return null;
			}

			@Override
			public String getComponentId() {
				// The component and module ids identify this reducer to the framework;
				// getSupportedParameters above declares no parameters.
				return "mergeindex";
			}

			@Override
			public String getModuleId() {
				return "tadirector";
			}

		};
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		if( log.isEnabled(Level.INFO))log.info("MergeIndex initialisation : "+parameters.toString());

		// The helper assigns the field itself and also returns it, so this assignment only repeats
		// that value.
		hdfsRepositoryPath  = getHdfsRepositoryPath(parameters);
	}

	private String getHdfsRepositoryPath(Parameters parameters) {
		Parameter param = parameters.getParameter("HdfsRepositoryPath");
		// Without the parameter the field keeps its previous value, which is null on the first
		// init; the value must be a StringParamValue, or the cast fails.
		if( param!=null )hdfsRepositoryPath = ((StringParamValue)param.getValue()).getValue();
		return hdfsRepositoryPath;
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
		// Nothing to do
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Custom channels are dropped, and only the first remaining channel is used; any others
		// are ignored.
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
		if (it.hasNext())
			input = it.next();
	}

	@Override
	public void release() {
		// Nothing to do
	}

	/**
	 * Nothing here interrupts a merge already running inside hasNext.
	 */
	@Override
	public void cancel() {
		// Nothing to do
	}

}
