// Stand-in for the Analytic Framework's one-pass sequence.
package com.qualara.analyticframework.api;

public interface Traversable<T> {

	boolean hasNext();

	T next();
}
