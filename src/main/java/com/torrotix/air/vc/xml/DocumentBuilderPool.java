/*
 * Lends hardened DOM DocumentBuilder instances to callers and takes them back, keeping up to a
 * configured number of idle builders in a bounded queue. getBuilder returns a pooled builder after
 * resetting it, or a new one when the queue is empty or pooling is off. Callers return the builder
 * with addBuilder when they are done. Each wrapper records the largest number of bytes it has read
 * in one parse, and a builder that has reached the limit is dropped instead of pooled.
 */
package com.torrotix.air.vc.xml;

import com.google.common.io.CountingInputStream;
import com.torrotix.commons.xml.XMLParserFactoryHardener;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A thread safe pool of {@link DocumentBuilder} objects.
 * <p>
 * This is used to share heavy-weight XML parser objects.
 * </p>
 */
public class DocumentBuilderPool {

	/**
	 * Both limits can be overridden by system properties; a pool size of zero or less turns
	 * pooling off.
	 */
	private static final int MAX_POOL_SIZE = Integer.getInteger("com.torrotix.air.vc.xml.DocumentBuilderPool.maxPoolSize", 16);
	private static final long MAX_POOLABLE_PARSE_COUNT = Long.getLong("com.torrotix.air.vc.xml.DocumentBuilderPool.maxPoolableParseCount", 4194304L);

	private static final DocumentBuilderPool instance = new DocumentBuilderPool();

	public static DocumentBuilderPool getInstance() {
		return instance;
	}

	private final DocumentBuilderFactory factory;
	private final ArrayBlockingQueue<DocumentBuilderWrapper> pool;
	private final long maxPoolableParseCount;

	DocumentBuilderPool() {
		this(MAX_POOL_SIZE, MAX_POOLABLE_PARSE_COUNT);
	}

	DocumentBuilderPool(int maxPoolSize, long maxPoolableParseCount) {
		factory = new XMLParserFactoryHardener().newDocumentBuilderFactory();
		this.maxPoolableParseCount = maxPoolableParseCount;
		// With pooling off, pool stays null, so every getBuilder call creates a new builder and
		// addBuilder discards it.
		if (maxPoolSize <= 0) {
			pool = null;
		}
		else {
			pool = new ArrayBlockingQueue<>(maxPoolSize);
		}
	}

	public DocumentBuilderWrapper getBuilder() throws ParserConfigurationException {
		DocumentBuilderWrapper builder = null;
		if (pool != null) {
			builder = pool.poll();
		}
		if (builder == null) {
			// The shared factory is locked because DocumentBuilderFactory is not required to be
			// thread safe, while the queue needs no lock.
			synchronized (this) {
				return new DocumentBuilderWrapper(factory.newDocumentBuilder());
			}
		}
		// Clears state left from the builder's last use before lending it again.
		builder.reset();
		return builder;
	}

	public void addBuilder(DocumentBuilderWrapper builder) {
		if (builder == null) {
			throw new NullPointerException();
		}
		// A builder whose largest parse read maxPoolableParseCount bytes or more is let go, and
		// offer also drops the builder without error when the queue is full.
		if (pool != null && builder.getMaxParseCount() < maxPoolableParseCount) {
			pool.offer(builder);
		}
	}

	public static class DocumentBuilderWrapper {

		private final DocumentBuilder builder;
		private long maxParseCount;

		DocumentBuilderWrapper(DocumentBuilder builder) {
			this.builder = builder;
		}

		public Document newDocument() {
			return builder.newDocument();
		}

		public Document parse(InputStream in) throws SAXException, IOException {
			CountingInputStream cin = new CountingInputStream(in);
			try {
				return builder.parse(cin);
			}
			finally {
				// This runs in finally, so bytes read by a parse that throws also count toward the
				// limit.
				maxParseCount = Math.max(maxParseCount, cin.getCount());
			}
		}

		void reset() {
			builder.reset();
		}

		long getMaxParseCount() {
			return maxParseCount;
		}

	}

}
