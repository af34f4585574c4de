package com.adventnet.wms.servercommon.components.sqm;

import com.adventnet.wms.servercommon.components.sqm.sessions.AbsGSRListener;
import com.adventnet.wms.servercommon.components.sqm.sessions.GlobalSessionRecorder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The product's listener: its live sessions, and the sids the SQM server asked it to record again. */
public class TestGSRListener extends AbsGSRListener
{
	static final List<String> LIVE = new CopyOnWriteArrayList<>();
	static final List<String> RESYNCED = new CopyOnWriteArrayList<>();

	@Override
	public ArrayList<String> getAllSessionIds()
	{
		return new ArrayList<>(LIVE);
	}

	@Override
	public void reSyncSessions(ArrayList<String> ids)
	{
		RESYNCED.addAll(ids);
		for (String sid : ids) {
			GlobalSessionRecorder.recordRegister(sid, "10.0.0.9", "chat", "z1", "o1");
		}
	}
}
