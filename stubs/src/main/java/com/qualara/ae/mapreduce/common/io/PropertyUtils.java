// Stand-in for the host's job-property helpers that pass AF streams and data models to the tasks through files.
// A stream is written as XML for reading only; the live object is kept in memory under the path written (the
// streams hold anonymous component subclasses), and the job property holds that path. A data model is a real
// file in the DataModelFile format, and the job property holds its path.
package com.qualara.ae.mapreduce.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.iodata.DataModelFile;
import com.qualara.ae.pathservice.PathService;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.datamodel.DataModel;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

public class PropertyUtils {

	private static final Map<String, ExecutionStream> STREAMS = new ConcurrentHashMap<String, ExecutionStream>();

	public static void writeFileExecutionStream(ExecutionStream stream, String key, JobProperties properties,
			Path contextPath, String executionId, FileSystemProvider fs) {
		Path path = file(contextPath, executionId, key + ".xml");
		try {
			OutputStream out = fs.createFile(path, true);
			out.write(stream.toXmlString().getBytes(StandardCharsets.UTF_8));
			out.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		STREAMS.put(path.asString(), stream);
		properties.put(key, path.asString());
	}

	public static ExecutionStream readFileExecutionStream(JobProperties properties, String key, FileSystemProvider fs) {
		String path = properties.get(key);
		ExecutionStream stream = path == null ? null : STREAMS.get(path);
		if (stream == null)
			throw new IllegalStateException("No execution stream written for " + key + " (" + path + ")");
		return stream;
	}

	public static void writeFileDataModel(DataModel model, String key, JobProperties properties, Path contextPath,
			String executionId, FileSystemProvider fs) {
		Path path = file(contextPath, executionId, key + ".datamodel");
		try {
			OutputStream out = fs.createFile(path, true);
			DataModelFile.write(model, out);
			out.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		properties.put(key, path.asString());
	}

	public static DataModel readFileDataModel(JobProperties properties, String key, FileSystemProvider fs) {
		InputStream in = fs.readFile(new Path(properties.get(key)));
		try {
			return DataModelFile.read(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			IOUtils.close(in);
		}
	}

	private static Path file(Path contextPath, String executionId, String name) {
		PathService ps = ServiceRegistrar.get().getService(PathService.class);
		return contextPath.concat(ps.getProjectTempDataLocation(executionId)).appendPart(name);
	}
}
