package com.mivorio.dev842139.app998839;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out increasing ids, e.g. request codes that keep PendingIntents apart. */
public final class IdGenerator {

	/**
	 * The first id handed out is 1001. incrementAndGet keeps ids distinct when several threads ask
	 * at once.
	 */
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	private IdGenerator() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
