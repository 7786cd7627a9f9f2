// Stand-in for the host MapReduce layer's job description.
package com.qualara.mapreduce.job;

import java.util.Collection;
import java.util.Comparator;

import com.qualara.ae.security.User;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.output.OutputFormat;
import com.qualara.mapreduce.task.Task;

public interface MapReduceJob {

	String getName();

	String getOutputPath();

	JobProperties getProperties();

	JobResources getResources();

	void onProgress(float mapperProgress, float reducerProgress);

	Class<? extends OutputFormat<? extends Binary, ? extends Binary>> getOutputFormat();

	Class<? extends Task> getMapperClass();

	Class<? extends Task> getReducerClass();

	Class<? extends Binary> getMapOutputKeyClass();

	Class<? extends Binary> getMapOutputValueClass();

	Class<? extends Binary> getReducerOutputKeyClass();

	Class<? extends Binary> getReducerOutputValueClass();

	Class<? extends Comparator<? extends Binary>> getSortComparator();

	Class<? extends Comparator<? extends Binary>> getKeyGroupingComparator();

	Class<? extends Partitioner<? extends Binary, ? extends Binary>> getPartitioner();

	User getUser();

	Collection<? extends LocInfo> getInputLocations();

	int getNumberOfReducers(MapReduceSystemInfo sysInfo);

	ExecutionPlan getAFExecutionPlan();

	MapReduceJob setExecutionPlan(ExecutionPlan plan);
}
