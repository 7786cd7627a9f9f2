// Stand-in for the Analytic Framework's helpers on traversables and channels.
package com.qualara.analyticframework.commons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;

public class AFUtils {

	public static <T> Traversable<T> toTraversable(final Iterator<T> it) {
		return new Traversable<T>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public T next() {
				return it.next();
			}
		};
	}

	public static <T> Traversable<T> toTraversable(T[] array) {
		return toTraversable(Arrays.asList(array).iterator());
	}

	public static TraversableBuilder<RecordChannel> toTraversableBuilder(final RecordChannel channel) {
		return new TraversableBuilder<RecordChannel>() {
			public Traversable<RecordChannel> build() {
				return toTraversable(Arrays.asList(channel).iterator());
			}
		};
	}

	public static Traversable<RecordChannel> filterOutCustomRecordChannels(TraversableBuilder<RecordChannel> channels) {
		List<RecordChannel> kept = new ArrayList<RecordChannel>();
		if (channels != null)
			for (Traversable<RecordChannel> t = channels.build(); t.hasNext();) {
				RecordChannel ch = t.next();
				if (!(ch instanceof CustomRecordChannel))
					kept.add(ch);
			}
		return toTraversable(kept.iterator());
	}
}
