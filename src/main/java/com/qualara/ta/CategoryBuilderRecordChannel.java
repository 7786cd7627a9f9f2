/*
 * Reads records from every file in a folder as one ASBF stream. The constructor concatenates the
 * folder's files into a SequenceInputStream, gives it to an AsbfParser and keeps the parser's
 * single iterator. getRecordIterator only wraps that iterator. The data model is fixed by
 * TACategoryBuilderDataModel rather than read from the files.
 */
package com.qualara.ta;

import com.qualara.ae.asbfparser.AsbfParser;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.ta.common.TACategoryBuilderDataModel;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CategoryBuilderRecordChannel implements RecordChannel {
	private static final Logger log = LogManager.getLogger(CategoryBuilderRecordChannel.class);

    private Iterator<Record> itRec=null;
    private InputStream inputStream;
    
	
	public CategoryBuilderRecordChannel(Path categoryBuilderRecordsPath) {
		inputStream=null;
		
		AsbfParser binParser=new AsbfParser();
		
		Properties properties=new Properties();
		inputStream = getCategoryBuilderRecords(categoryBuilderRecordsPath);
		
		// The parser is initialized with empty properties.
		binParser.init(inputStream, properties);
        itRec=binParser.iterator();
	
	}
	
	@Override
	public DataModel getDataModel()
	{
	     return TACategoryBuilderDataModel.getDataModel();
	}

	public String getName()
	{
		return "CategoryBuilderRecordChannel";
	}
	
	@Override
	public RecordIterator getRecordIterator()
	{
		   // Each call returns a new wrapper over the same itRec, so records consumed through one
		   // wrapper are gone for every other; progress is always reported as 0.
		   return new RecordIterator(){

				@Override
				public boolean hasNext()
				{
					return itRec.hasNext();
				}

				@Override
				public Record next()
				{
					return itRec.next();
				}

				public float getProgress()
				{
					return 0;
				}
				
			};


	}
	
	/**
	 * Files are chained in the order readFolder returns them, each name appended to the folder
	 * path. A folder that does not exist yields an empty concatenated stream.
	 */
	private InputStream getCategoryBuilderRecords(Path categoryBuilderRecordsPath)  {
		FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get()
				.getService(FileSystemProvider.class);

		String fileName = categoryBuilderRecordsPath.asString();
		// A null path string returns null instead of a stream.
		if (fileName != null) {
			Vector<InputStream> lparts = new Vector<InputStream>();
			if (fs.exists(new Path(fileName))) {
				List<Path> lpath = fs.readFolder(new Path(fileName));
				for (Path path : lpath) {
					lparts.add(fs.readFile(new Path(fileName).appendPart(path
							.asString())));
				}
			}
			return new SequenceInputStream(lparts.elements());
		}
		else return null;
	}

}
