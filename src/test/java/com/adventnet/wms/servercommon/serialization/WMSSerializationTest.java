package com.adventnet.wms.servercommon.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

/** FST and JDK serialization from the factory: whole files, streams of objects and byte arrays; failed writes. */
public class WMSSerializationTest
{
	private static final List<String> TYPES = List.of(WMSSerialization.TYPE_FST, WMSSerialization.TYPE_JDK);

	@Test
	public void objectsComeBackFromFilesStreamsAndBytes() throws Exception
	{
		Hashtable<String, Object> obj = new Hashtable<>(Map.of("n", 1L, "list", new ArrayList<>(List.of("a", "b"))));
		for (String type : TYPES) {
			String path = File.createTempFile("ser", type).getPath();
			WMSSerialization atomic = WMSSerializationFactory.getInstance(type);
			atomic.saveToFile(path, obj);
			assertEquals(obj, atomic.loadFromFile(path));
			assertEquals(obj, atomic.toObject(atomic.toBytes(obj)));

			WMSSerialization out = WMSSerializationFactory.getInstance(type, WMSSerialization.MODE_WRITESTREAM);
			out.openStream(path);
			out.writeObject("first");
			out.writeObject(obj);
			out.closeStream();
			WMSSerialization in = WMSSerializationFactory.getInstance(type, WMSSerialization.MODE_READSTREAM);
			in.openStream(path);
			assertEquals("first", in.readObject());
			assertEquals(obj, in.readObject());
			in.closeStream();
		}
	}

	@Test
	public void failedWritesAreReported() throws Exception
	{
		Object unserializable = new Unserializable();
		for (String type : TYPES) {
			String path = File.createTempFile("ser", type).getPath();
			fails(() -> WMSSerializationFactory.getInstance(type, 7));
			WMSSerialization atomic = WMSSerializationFactory.getInstance(type);
			fails(() -> { atomic.openStream(path); return null; });
			fails(() -> { atomic.saveToFile(path, unserializable); return null; });

			WMSSerialization out = WMSSerializationFactory.getInstance(type, WMSSerialization.MODE_WRITESTREAM);
			out.openStream(path);
			fails(() -> { out.writeObject(unserializable); return null; });
			WMSSerialization full = WMSSerializationFactory.getInstance(type, WMSSerialization.MODE_WRITESTREAM);
			full.openStream("/dev/full");	// a disk with no space left
			fails(() -> { full.writeObject("x"); full.closeStream(); return null; });
		}
	}

	private static class Unserializable
	{
		int value = 1;
	}

	private static void fails(Callable<?> call)
	{
		try {
			call.call();
		}
		catch (Exception expected) {
			return;
		}
		fail("no error reported");
	}
}
