// Stand-in for the Analytic Framework's re-iterable sequence: each build() starts a new Traversable.
package com.qualara.analyticframework.api;

public interface TraversableBuilder<T> {

	Traversable<T> build();
}
