// Stand-in host: a director result over ASBF data on disk: a file, or a folder whose files (all levels, in name
// order) are read as one stream; the data model comes from the data model file when there is one.
package com.qualara.ae.orchestrator.local;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import com.qualara.ae.asbfparser.AsbfParser;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.iodata.DataModelFile;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

public class FileRecordsResult extends Result {

	private final Path data;
	private final Path dataModel;
	private final List<InputStream> opened = new ArrayList<InputStream>();

	public FileRecordsResult(String name, Path data, Path dataModel) {
		super(name);
		this.data = data;
		this.dataModel = dataModel;
	}

	private static FileSystemProvider fs() {
		return ServiceRegistrar.get().getService(FileSystemProvider.class);
	}

	/** The data files: the file itself, or the files below the folder in name order; none when absent. */
	public List<Path> files() {
		List<Path> files = new ArrayList<Path>();
		if (fs().exists(data))
			collect(data, files);
		return files;
	}

	private static void collect(Path p, List<Path> files) {
		if (!fs().getMetaData(p).isDir()) {
			files.add(p);
			return;
		}
		for (Path child : fs().readFolder(p))
			collect(p.appendPart(child.lastPart()), files);
	}

	/** The data files one after the other. */
	@Override
	public InputStream asInputStream() {
		final Iterator<Path> files = files().iterator();
		InputStream in = new SequenceInputStream(new Enumeration<InputStream>() {
			public boolean hasMoreElements() {
				return files.hasNext();
			}

			public InputStream nextElement() {
				return fs().readFile(files.next());
			}
		});
		opened.add(in);
		return in;
	}

	@Override
	public ContainerChannel asContainerChannel() {
		return null;
	}

	@Override
	public RecordChannel asRecordChannel() {
		final DataModel model = readDataModel();
		final String name = getName() != null ? getName() : data.lastPart();
		return new RecordChannel() {
			public String getName() {
				return name;
			}

			public RecordIterator getRecordIterator() {
				AsbfParser parser = new AsbfParser();
				parser.init(asInputStream(), new Properties());
				final Iterator<Record> it = parser.iterator();
				return new RecordIterator() {
					public boolean hasNext() {
						return it.hasNext();
					}

					public Record next() {
						return it.next();
					}

					public float getProgress() {
						return it.hasNext() ? 0f : 1f;
					}
				};
			}

			public DataModel getDataModel() {
				return model;
			}
		};
	}

	private DataModel readDataModel() {
		if (dataModel == null || !fs().exists(dataModel))
			return null;
		InputStream in = fs().readFile(dataModel);
		try {
			return DataModelFile.read(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	@Override
	public void close() throws IOException {
		for (InputStream in : opened)
			in.close();
		opened.clear();
	}

	@Override
	public String toString() {
		return "FileRecordsResult(" + data + ")";
	}
}
