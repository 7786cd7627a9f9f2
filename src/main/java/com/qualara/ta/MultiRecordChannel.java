/*
 * Joins several record channels into one record stream, yielding each channel's records in the
 * order the channels were added.
 */
package com.qualara.ta;

import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Local RecordChannel that iterate on a list of RecordChannel
 *
 */
public class MultiRecordChannel implements RecordChannel {

    private List<RecordChannel> lRecordChannels = new ArrayList<>();
	/**
	 * Not taken from the added channels; it stays null until setDataModel is called.
	 */
	private DataModel dataModel = null;

    public void addRecordChannel(RecordChannel rc) {
        lRecordChannels.add(rc);
    }

    @Override
	public DataModel getDataModel() {
		return dataModel;
	}

	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
	}

    public String getName() {
        return "MultiRecordChannel";
    }

    @Override
    public RecordIterator getRecordIterator() {

        return new RecordIterator() {

            Iterator<RecordChannel> itRecordChannel = lRecordChannels.iterator();
            RecordIterator itRecord = null;


            // Moves to the next channel whenever the current iterator is null or used up,
            // recursing until a record is found or no channels remain. Empty channels are skipped,
            // and each one adds a level of recursion.
            @Override
			public boolean hasNext() {
                if (itRecord == null) {
                    if (itRecordChannel.hasNext()) {
                        itRecord = itRecordChannel.next().getRecordIterator();
                        return hasNext();
                    } else {
                        return false;
                    }
                }
                if (itRecord.hasNext()) {
                    return true;
                }
                itRecord = null;
                return hasNext();
            }

            // Reads from the iterator hasNext settled on, so hasNext must be called first; before
            // that call, itRecord is null.
            @Override
			public Record next() {
                return (Record) itRecord.next();
            }

			// Progress is not tracked and always reads 0.
			public float getProgress() {
                return 0;
            }
        };

    }

    public boolean hasRecordChannel() {
        return !lRecordChannels.isEmpty();
    }
}
