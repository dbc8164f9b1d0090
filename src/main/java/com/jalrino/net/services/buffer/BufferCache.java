package com.jalrino.net.services.buffer;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app keeps of Buffer between screens: the items waiting for a Buffer sign-in to finish,
 * and the Buffer profiles last read.
 */
public final class BufferCache {

	/** Items (RetweetViaBufferParams) to send once Buffer is connected. */
	public static List<Object> pendingItems = new ArrayList<Object>();

	/** The Buffer profiles of the connected Buffer account. */
	public static List<Object> entries = new ArrayList<Object>();

	private BufferCache() {
	}
}
