package com.evverio.dataadapter.client;

import com.evverio.dataadapter.plugin.bacnet.Value;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The queue that the plug-ins put each value on and the adapter takes them from.
 */
public class ValueQueue extends LinkedBlockingQueue<Value> {

	/**
	 * Built with the default capacity of Integer.MAX_VALUE, so put rarely blocks.
	 */
	private static final long serialVersionUID = 1L;
}
