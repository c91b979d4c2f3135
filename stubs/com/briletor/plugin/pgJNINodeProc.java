package com.briletor.plugin;

//	Stand-in for the callback type of the native node library binding, which can't be had here.
//	pgJNINode calls it on the thread that runs PumpMessage.

public interface pgJNINodeProc
{
	int OnReply( String sFrom, int iErr, String sData, String sReqTag );

	int OnExtRequest( String sFrom, int iMeth, String sData, int iPeer, String sDigest );
}
