// Stand-in for the host's seed generator: a sequence of int seeds derived from the context seed.
package com.qualara.ae.mapreduce.common;

import java.util.Random;

public class RandomSeeder {

	private final Random random;

	public RandomSeeder(int seed) {
		random = new Random(seed);
	}

	public int nextIntSeed() {
		return random.nextInt();
	}
}
