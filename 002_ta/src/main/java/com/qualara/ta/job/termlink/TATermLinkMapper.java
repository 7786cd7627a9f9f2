/*
 * Runs the map side of a job: init loads the mapper execution stream from the file named by the
 * job property execution.xml.mapper, the base class runs it through getStream, and drainChannel
 * turns each keyed output record into a BinRecord emitted under a DualKey of the record's key and
 * this task's id. init must run before getStream, because exec stays null until then, and any
 * setup failure is rethrown as IllegalStateException.
 */
package com.qualara.ta.job.termlink;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.mapreduce.common.DualKey;
import com.qualara.ae.mapreduce.common.MapReduceHelpers;
import com.qualara.ae.mapreduce.common.PollMapperBase;
import com.qualara.ae.mapreduce.common.io.PropertyUtils;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.datarecord.Record;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.task.TaskContext;
import com.qualara.utilities.services.ServiceRegistrar;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TATermLinkMapper extends PollMapperBase<BinRecord, BinRecord>
{
  private static final Logger log = Logger.getLogger(TATermLinkMapper.class);
  /**
   * Set once in init and returned unchanged by getStream.
   */
  private ExecutionStream exec;  

  @Override
  public void init(TaskContext context)
  {
    try
    {
      super.init(context);

      if (log.isEnabledFor(Level.DEBUG))
      {
        log.debug(jobProperties);
      }

      // Initialise mapper stream from XML
      exec = PropertyUtils.readFileExecutionStream(jobProperties, "execution.xml.mapper", fs);
      if (log.isEnabledFor(Level.DEBUG)){
        log.debug("Computing mapper E-XML: " + exec.toXmlString());
      }

      // Initialize file system resources
      fs = ServiceRegistrar.get().getService(FileSystemProvider.class);

      // Initialise engine resources
      MapReduceHelpers.initEngine(context);
      
    }
    catch (Exception e)
    {
      if (log.isEnabledFor(Level.DEBUG)){
    	log.debug("Fail starting execution ", e);
      }
      // Wrapping in an unchecked exception lets setup failures leave init, whose signature
      // declares none.
      throw new IllegalStateException(e);
    }
  }


  @Override
  protected ExecutionStream getStream()
  {
    return exec;
  }

  @Override
  protected void drainChannel(RecordChannel channel)
  {
    // Records that are not KeyedRecord are read and dropped, so only keyed output reaches the
    // emitter.
    RecordIterator it = channel.getRecordIterator();
    while (it.hasNext()){
      Record r = it.next();
      if (r instanceof KeyedRecord){
        KeyedRecord kRec = (KeyedRecord)r;
        if (kRec instanceof KeyedRecord){
          // The emitted key carries both the record key and taskId, so equal record keys from
          // different tasks still yield different output keys.
          outputEmitter.emit(new DualKey(kRec.getKey(), taskId), new BinRecord(kRec));
        }
        else {
          outputEmitter.emit(new DualKey("out", taskId), new BinRecord(kRec));
        }
      }
    }
  }

}
