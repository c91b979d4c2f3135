package com.briletor.webclient;

import com.briletor.plugin.pgJNINode;
import com.briletor.plugin.pgJNINodeProc;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

//	BrileTor WebClient class.
//	This module connects to BrileTor Proxy Server, then sends requests to it.
//	Configure file parameters description:
//
//	Node.LclAddr     : Local node address string, address format see document. Default 0:0:0:127.0.0.1:0:0.
//	Node.SvrName     : Proxy Server peer name
//	Node.SvrAddr     : Proxy Server address string, address format see document.
//	Node.UserName    ; User to access the Proxy Server
//	Node.UserPass    ; Password of the user.
//	Node.MaxPeer     : Node object allocate how many peer nodes. Default 16.
//	Node.MaxGroup    : Multicast group which can be joined. Default 16.
//	Node.MaxObject   : Maximum number of allocated objects. Default 32.
//	Node.MaxMCast    : Maximum number of multicast messages recorded. Default 32.
//	Node.MaxHandle   : Maximum number of handles. Default 32.
// 	Node.Digest      : Enable data digest control, 0 not enable, others enable, default is 0.
//	Log.Name         : Log file path and name. Default "webclient".
//	Log.Level0       : Ouput log level for critical error. Default 0.
//	Log.Level1       : Ouput log level for serious error. Default 0.
//	Log.Level2       : Ouput log level for common warning. Default 0.
//	Log.Level3       : Ouput log level for prompt information. Default 0.
//	Log.FileNum      : Number of log files for rollback. Default 0.
//	Log.FileSize     : Maximum size of one log file. Default 0.

public class pgWebClient
{
//	Request to send for transfer.
//	iReqId : Return request ID, pass to GetResult to get result of the request. When it is negative, it means failed.
//           Result value:
//			   -10 : Proxy not start or service not available now.
//			   -19 : No free request space.
//			   -1  : Means logic error.
//			 other negative : Negated error code returned by the node.
//	sData  : Request data to send to Proxy Server.
//	sUser  : User to process the request.

	public int Request( String sData, String sUser )
	{
		try
		{
			if( !m_bNodeRun || !m_bServiced )
			{
				return -10;
			}
			// Add Notify
			int iReqId = RequestAdd(sData, sUser);
			if( iReqId < 0 )
			{
				return -19;
			}

			// Send Notify
			String sNtf = "Req?(ReqID){" + iReqId + "}";
			int iErr;
			synchronized( m_Node )
			{
				// The calling thread does not send the request itself. It posts a Req? message,
				// which comes back through NodeOnExtRequest with an empty sender and method 36,
				// and RequestProc then calls ObjectRequest on the node thread.
				iErr = m_Node.PostMessage(sNtf);
			}
			if( iErr > 0 )
			{
				RequestDelete(iReqId);
				return -iErr;
			}

			// Wait
			iErr = RequestWait(iReqId);
			// Blocks until RequestFinish, a failed send in RequestProc, or RequestClean stores an
			// error code in the slot. A positive code is returned negated, so 10 from RequestClean
			// becomes -10.
			if( iErr > 0 )
			{
				RequestDelete(iReqId);
				return -iErr;
			}

			// The result stays in the slot, and the slot stays taken until GetResult is called
			// with this ID.
			return iReqId;
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.Request: ex=" + ex.toString());
		}
		
		return -1;
	}

//	Get the result of Request. Return value is copy of request internal data.
//	iReqId : Return value of Request method, means the request ID.
//	Result function value:
//		"" : Not get result, means not finished or error happened.
//		non "" : Result.

	public String GetResult( int iReqId )
	{
		try
		{
			if( !m_bNodeRun || !m_bServiced )
			{
				return "";
			}

			// Frees the slot and returns its result. A second call with the same ID returns ""
			// because the cookie has changed. An empty result and a missing one look the same to
			// the caller.
			return RequestDelete(iReqId);
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.GetResult: ex=" + ex.toString());
		}

		return "";
	}

//	Get Notify from server.
//	Return value could be "".

	public String GetNotify()
	{
		try
		{
			if( !m_bNodeRun || !m_bServiced )
			{
				return "";
			}

			return NotifyPop();
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.GetNotify: ex=" + ex.toString());
		}

		return "";
	}

//	Get Notify from server, when no notify, wait.
//	iTimeout : Time out value, unit is ms.
//	Return value could be "".

	public String GetNotifyWait( int iTimeout )
	{
		try
		{
			if( !m_bNodeRun || !m_bServiced )
			{
				return "";
			}

			return NotifyPopWait(iTimeout);
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.GetNotifyWait: ex=" + ex.toString());
		}

		return "";
	}

//	Get pgNode object.
//	Return value: pgNode object. Null means not get the value.

	public pgJNINode GetNode()
	{
		try
		{
			if( !m_bNodeRun || !m_bServiced )
			{
				return null;
			}

			return m_Node;
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.GetNode: ex=" + ex.toString());
		}

		return null;
	}

//////////////////////////////////////////////////////////////////////////

	private static final String WEB_CLIENT_VER = "3";

	public static int ParseInt( String sVal, int iDefault )
	{
		try
		{
			// An empty string gives 0, not iDefault. Only null or text that Integer.parseInt
			// rejects yields iDefault. For example, MaxPeer "" becomes 0 and is then raised to 16
			// by the clamp in LoadConfig, and "abc" gives 16 directly.
			if( sVal.equals("") )
			{
				return 0;
			}
			return Integer.parseInt(sVal);
		}
		catch(Exception ignored)
		{}
		return iDefault;
	}

	public static void OutString( String sMsg )
	{
		System.out.println(sMsg);
	}

	public void pgWebClient()
	{
	}

	/**
	 * Returns once the thread is started, before the node logs in, so Request returns -10 until
	 * the login reply arrives.
	 */
	public boolean Start( String sPathCfg )
	{
		try
		{
			if( !RequestInit() )
			{
				OutString("pgWebClient.Start: Init request list falied");
				return false;
			}

			m_sPathCfg = sPathCfg;
			m_iExit = EXIT_Run;
			m_thread = new WebClientThread();
			m_thread.start();

			return true;
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.Start: ex=" + ex.toString());
		}

		m_thread = null;
		return false;
	}

	class WebClientThread extends Thread
	{
		@Override
		public void run()
		{
			NodeRun();
		}
	}
	Thread m_thread = null;

	public void Stop()
	{
		try
		{
			// The node lock keeps __exit from being posted while NodeClean is stopping the node,
			// and Terminal from being overwritten by NodeSetExit. join then waits for the restart
			// loop to finish.
			synchronized( m_Node )
			{
				m_iExit = EXIT_Terminal;
				if( m_bNodeRun )
				{
					m_Node.PostMessage("__exit");
				}
			}
			if( m_thread != null )
			{
				m_thread.join();
				m_thread = null;
			}
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.Stop: ex=" + ex.toString());
		}

		m_thread = null;
	}

	public static final int EXIT_Run = 0;
	public static final int EXIT_Restart = 1;
	public static final int EXIT_Terminal = 2;

	private int m_iMaxPeer = 0;
	private int m_iMaxGroup = 0;
	private int m_iMaxObject = 0;
	private int m_iMaxMCast = 0;
	private int m_iMaxHandle = 0;
	private boolean m_bDigest = false;
	private String m_sLogName = "";
	private int m_iLogLevel0 = 0;
	private int m_iLogLevel1 = 0;
	private int m_iLogLevel2 = 0;
	private int m_iLogLevel3 = 0;
	private int m_iLogFileNum = 0;
	private int m_iLogFileSize = 0;
	private String m_sPathCfg = "";

	public boolean LoadConfig()
	{
		try
		{
			FileReader fr = new FileReader(m_sPathCfg);
			// Only one read of at most 8192 characters is done, so a longer file is cut off.
			char[] szFile = new char[8192];
			int iLen = fr.read(szFile);
			fr.close();
			String sFile = (iLen > 0) ? new String(szFile, 0, iLen) : "";
			if( sFile.equals("") )
			{
				return false;
			}

			m_sLclAddr = m_Node.omlGetContent(sFile, "Node.LclAddr");
			m_sSvrName = m_Node.omlGetContent(sFile, "Node.SvrName");
			m_sSvrAddr = m_Node.omlGetContent(sFile, "Node.SvrAddr");
			m_sUserName = m_Node.omlGetContent(sFile, "Node.UserName");
			m_sUserPass = m_Node.omlGetContent(sFile, "Node.UserPass");
			if( m_sLclAddr.equals("") )
			{
				m_sLclAddr = "0:0:0:127.0.0.1:0:0";
			}

			m_iMaxPeer = ParseInt(m_Node.omlGetContent(sFile, "Node.MaxPeer"), 16);
			if( m_iMaxPeer < 16 )
			{
				m_iMaxPeer = 16;
			}
			m_iMaxGroup = ParseInt(m_Node.omlGetContent(sFile, "Node.MaxGroup"), 16);
			if( m_iMaxGroup < 16 )
			{
				m_iMaxGroup = 16;
			}
			m_iMaxObject = ParseInt(m_Node.omlGetContent(sFile, "Node.MaxObject"), 32);
			if( m_iMaxObject < 32 )
			{
				m_iMaxObject = 32;
			}
			m_iMaxMCast = ParseInt(m_Node.omlGetContent(sFile, "Node.MaxMCast"), 32);
			if( m_iMaxMCast < 32 )
			{
				m_iMaxMCast = 32;
			}
			m_iMaxHandle = ParseInt(m_Node.omlGetContent(sFile, "Node.MaxHandle"), 32);
			if( m_iMaxHandle < 32 )
			{
				m_iMaxHandle = 32;
			}

			String sVal = m_Node.omlGetContent(sFile, "Node.Digest");
			// Any non-zero number, including a negative one, enables digest. Non-numeric text
			// parses to 0 and leaves it off.
			if( !sVal.equals("") && ParseInt(sVal, 0) != 0 )
			{
				m_bDigest = true;
			}

			m_sLogName = m_Node.omlGetContent(sFile, "Log.Name");
			m_sLogName = m_sLogName.trim();
			if( m_sLogName.equals("") )
			{
				m_sLogName = "webclient";
			}
			m_iLogLevel0 = ParseInt(m_Node.omlGetContent(sFile, "Log.Level0"), 0);
			m_iLogLevel1 = ParseInt(m_Node.omlGetContent(sFile, "Log.Level1"), 0);
			m_iLogLevel2 = ParseInt(m_Node.omlGetContent(sFile, "Log.Level2"), 0);
			m_iLogLevel3 = ParseInt(m_Node.omlGetContent(sFile, "Log.Level3"), 0);
			m_iLogFileNum = ParseInt(m_Node.omlGetContent(sFile, "Log.FileNum"), 0);
			if( m_iLogFileNum < 0 )
			{
				m_iLogFileNum = 0;
			}
			m_iLogFileSize = ParseInt(m_Node.omlGetContent(sFile, "Log.FileSize"), 0);
			if( m_iLogFileSize < 0 )
			{
				m_iLogFileSize = 0;
			}

			// Trimming happens after the default address was applied, so an address made only of
			// spaces ends up empty here and fails the check below instead of getting the default.
			m_sLclAddr = m_sLclAddr.trim();
			m_sSvrName = m_sSvrName.trim();
			m_sSvrAddr = m_sSvrAddr.trim();
			m_sUserName = m_sUserName.trim();
			m_sUserPass = m_sUserPass.trim();
			// After the clamps above, only the empty local address can make this check fail.
			if( m_sLclAddr.equals("") || m_iMaxPeer < 16 || m_iMaxGroup < 16 || m_iMaxObject < 32 || m_iMaxMCast < 16 || m_iMaxHandle < 16 )
			{
				OutString("pgWebClient.LoadConfig: Config param invalid!");
				return false;
			}

			return true;
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.LoadConfig: Load config failed: " + ex.toString());
		}

		return false;
	}

	private int m_iExit = EXIT_Run;
	private boolean m_bServiced = false;
    private boolean m_bNodeRun = false;
	protected String m_sSelfPeer;
	private static final int TIMER_Tick = 3;

	private boolean NodeInitialize()
	{
		if( !LoadConfig() )
		{
			OutString("pgWebClient.NodeInitialize: Load config failed");
			return false;
		}

		String sCtrl = "Type=1;LogName=" + m_sLogName + ";LogLevel0=" + m_iLogLevel0 + ";LogLevel1="
			+ m_iLogLevel1 + ";LogLevel2=" + m_iLogLevel2 + ";LogLevel3=" + m_iLogLevel3
			+ ";LogFileNum=" + m_iLogFileNum + ";LogFileSize=" + m_iLogFileSize;
		String sNode = "Type=0;Option=1;MaxPeer=" + m_iMaxPeer + ";MaxGroup=" + m_iMaxGroup
			+ ";MaxObject=" + m_iMaxObject + ";MaxMCast=" + m_iMaxMCast + ";MaxHandle=" + m_iMaxHandle;
		m_Node.Control = sCtrl;
		m_Node.Node = sNode;

		if( m_sLclAddr.equals("") )
		{
			m_Node.Local = "Addr=0:0:0:127.0.0.1:0:0";
			OutString("pgWebClient.NodeInitialize: Start with default private local address.");
		}
		else
		{
			m_Node.Local = "Addr=" + m_sLclAddr;
		}

		String sServer = "Name=" + m_sSvrName + ";Addr=" + m_sSvrAddr;
		if( m_bDigest )
		{
			sServer += ";Digest=1";
		}
		m_Node.Server = sServer;
		m_Node.NodeProc = m_NodeProc;

		if( m_Node.Start(0) == 0 )
		{
			OutString("pgWebClient.NodeInitialize: Node Initialize failed");
			return false;
		}

		// Short delay before login
		try
		{
			Thread.sleep(300);
		}
		catch(Exception e)
		{
			OutString("pgWebClient.NodeInitialize: Delay failed, ex=" + e.toString());
			m_Node.Stop();
			return false;
		}

		if( !NodeLogin() )
		{
			OutString("pgWebClient.NodeInitialize: Login failed");
			m_Node.Stop();
			return false;
		}

		OutString("pgWebClient.NodeInitialize: Initialize success");
		m_bNodeRun = true;
		return true;
	}

	private void NodeClean()
	{
		try
		{
			synchronized( m_Node )
			{
				// This is cleared first, under the same node lock that Stop holds when deciding
				// whether to post __exit. Public calls start returning their not-running values
				// from here on.
				m_bNodeRun = false;
				NodeLogout();
				m_Node.Stop();
				// Wakes every waiting Request with error 10, so those callers get -10.
				RequestClean();
			}
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.NodeClean: ex=" + ex.toString());
		}
	}

	private void NodeRun()
	{
		try
		{
			if( pgJNINode.Initialize(null) == 0 )
			{
				OutString("pgWebClient.NodeRun: pgJNINode initiaize failed.");
				OutString("pgWebClient.NodeRun: No permission to access the log.");
				return;
			}

			while( true )
			{
				// Each pass starts as Run, unless Stop has set Terminal. NodeOnExtRequest and
				// NodeOnReply set Restart to leave the pump loop, and Stop sets Terminal to end
				// the outer loop after this pass.
				NodeSetExit(EXIT_Run);
				if( NodeInitialize() )
				{
					// m_iExit is checked only after PumpMessage returns, so a change takes effect
					// after the next message. Stop posts __exit to wake this loop.
					while( m_Node.PumpMessage(0) != 0 )
					{
						if( m_iExit != EXIT_Run )
						{
							break;
						}
					}

					NodeClean();
				}

				if( m_iExit == EXIT_Terminal )
				{
					break;
				}

				// Wait 5000ms before restarting the node
				Thread.sleep(5000);
				// Checked again after the pause, so a Stop during the 5000 ms ends the thread
				// without another start.
				if( m_iExit == EXIT_Terminal )
				{
					break;
				}
			}

			pgJNINode.Clean();
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.NodeRun: ex=" + ex.toString());
		}
	}

	// Once Stop has set Terminal, the node thread does not change it.
	private void NodeSetExit( int iExit )
	{
		synchronized( m_Node )
		{
			if( m_iExit != EXIT_Terminal )
			{
				m_iExit = iExit;
			}
		}
	}

	private boolean NodeLogin()
	{
		m_sSelfPeer = m_sUserName;

		String sVers = m_Node.omlGetContent(m_Node.utilCmd("Version", ""), "Version");

		// Login Param from BrileTor version and  proxy version
		String sParam = "";
		if( !sVers.equals("") )
		{
			// Drops the first character of the node version and appends WEB_CLIENT_VER after a
			// dot.
			sParam = "(Ver){" + sVers.substring(1) + "." + WEB_CLIENT_VER + "}";
		}
		String sBody = "(User){" + m_Node.omlEncode(m_sSelfPeer)
			+ "}(Pass){" + m_Node.omlEncode(m_sUserPass)
			+ "}(Param){" + m_Node.omlEncode(sParam) + "}";

		OutString("pgWebClient.NodeLogin: Send login, User=" + m_sSelfPeer + ", Param=" + sParam);

		// Login method
		int iErr = m_Node.ObjectRequest(m_sSvrName, CONST_MethBase, sBody, "NodeLogin");
		if( iErr > 0 )
		{
			OutString("pgWebClient.NodeLogin: Send login failed: iErr=" + iErr);
			m_sSelfPeer = "";
			return false;
		}

		// true only means the login was sent. Success arrives later in NodeOnReply under the tag
		// NodeLogin.
		return true;
	}

	private void NodeLogout()
	{
		m_bServiced = false;
		if( m_Timer != null )
		{
			m_Timer.cancel();
			m_TimerTask = null;
			m_Timer = null;
		}

		// Logout method
		m_Node.ObjectRequest(m_sSvrName, 33, "", "NodeLogout");
		m_sSelfPeer = "";
	}

	private void NodeLoginReply( String sData )
	{
		OutString("pgWebClient.NodeLoginReply: Login success");

		// Init Timer
		try
		{
			m_Timer = new Timer();
			m_TimerTask = new WebClientTimerTask();
			m_Timer.schedule(m_TimerTask, 1000, TIMER_Tick * 1000l);
			// Requests are accepted only after the login reply, not when NodeLogin sends. The
			// timer first fires after 1000 ms, then every TIMER_Tick seconds.
			m_bServiced = true;

			OutString("pgWebClient.NodeLoginReply: Start success");
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.NodeLoginReply: ex=" + ex);
			m_TimerTask = null;
			m_Timer = null;
		}
	}

	private Timer m_Timer = null;
	private TimerTask m_TimerTask = null;
	class WebClientTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			m_Node.PostMessage("Timer?");
		}
	}

	private int m_iSecCount = 0;
	private void NodeTimerRequest()
	{
		// Each Timer? message stands for one TIMER_Tick period, so this counts elapsed seconds in
		// steps of 3.
		m_iSecCount += TIMER_Tick;
	}

	protected int NodeOnExtRequest( String sFrom, int iMeth, String sData, int iPeer, String sDigest )
	{
		if( sFrom.equals(m_sSvrName) )
		{
			if( iMeth == 0 )  // Server status notify
			{
				String sAction = m_Node.omlGetContent(sData, "Action");
				// Any Action other than "1", including an empty one, restarts the node.
				if( !sAction.equals("1") )
				{
					OutString("pgWebClient.NodeOnExtRequest: Server shutdown.");
					NodeSetExit(EXIT_Restart);
				}
			}
			else if( iMeth == 1 )  // Error report
			{
				String sMeth = m_Node.omlGetContent(sData, "Meth");
				String sErr = m_Node.omlGetContent(sData, "Error");
				int iMeth0 = ParseInt(sMeth, -1);
				int iErr = ParseInt(sErr, -1);
				// Only a failed report for method 32, the login method, restarts the node. Reports
				// for other methods are ignored.
				if( iMeth0 == CONST_MethBase && iErr != 0 )  // Login method
				{
					OutString("pgWebClient.NodeOnExtRequest: Network error report. ErrCode=" + iErr);
					NodeSetExit(EXIT_Restart);
				}
			}

			return 0;
		}

		// Notify from server to this peer
		if( sFrom.equals(m_sSelfPeer) )
		{
			// A server notify arrives from this peer's own name, with the server name in sDigest
			// and method 36. Anything else from this sender is dropped.
			if( sDigest.equals(m_sSvrName) && iMeth == 36 )
			{
				NotifyPush(sData);
			}

			return 0;
		}

		if( sFrom.equals("") )
		{
			if( iMeth == 36 )
			{
				if( sData.indexOf("Req?") == 0 )
				{
					RequestProc(sData);
				}
				else if( sData.indexOf("Timer?") == 0 )
				{
					NodeTimerRequest();
				}
			}
			return 0;
		}

		// 255 is returned for any sender other than the server, this peer, or the empty sender
		// used for posted messages.
		return 255;
	}

	protected int NodeOnReply( String sFrom, int iErr, String sData, String sReqTag )
	{
		if( sFrom.equals(m_sSvrName) )
		{
			if( sReqTag.equals("NodeLogin") )
			{
				if( iErr != 0 )
				{
					// Both branches restart the node; codes 14, 12 and 11 only change the log
					// text.
					if( iErr == 14 || iErr == 12 || iErr == 11 )
					{
						OutString("pgWebClient.NodeOnReply: Relogin. ErrCode=" + iErr);
						NodeSetExit(EXIT_Restart);
					}
					else
					{
						OutString("pgWebClient.NodeOnReply: Login failed. ErrCode=" + iErr);
						NodeSetExit(EXIT_Restart);
					}
				}
				else
				{
					NodeLoginReply(sData);
				}
			}
			else if( sReqTag.indexOf("Request:") == 0 )
			{
				// A restart is requested, but the reply is still handed to the waiting request
				// below.
				if( iErr == 12 || iErr == 11 )
				{
					OutString("pgWebClient.NodeOnReply: Relogin. ErrCode=" + iErr);
					NodeSetExit(EXIT_Restart);
				}
				RequestFinish(iErr, sData, sReqTag);
			}

			return 1;
		}

		return 0;
	}

//////////////////////////////////////////////////////////////////////////

	private String m_sLclAddr;
	private pgJNINode m_Node = new pgJNINode();
	private String m_sSvrName;
	private String m_sSvrAddr;

	private String m_sUserName;
	private String m_sUserPass;

	private LinkedList<String> m_listNotify = new LinkedList<String>();
	private boolean m_bNotifyWait = false;

	/**
	 * A fixed pool of 1024 request slots. m_listReqIdle holds the indices of the free ones.
	 */
	private ReqInfo[] m_listReq = new ReqInfo[1024];
	private ArrayList<Integer> m_listReqIdle = new ArrayList<Integer>();

	private pgJNINodeProc m_NodeProc = new pgJNINodeProc()
	{
		public int OnReply( String sFrom, int iErr, String sData, String sReqTag )
		{
			return pgWebClient.this.NodeOnReply(sFrom, iErr, sData, sReqTag);
		}

		public int OnExtRequest( String sFrom, int iMeth, String sData, int iPeer, String sDigest )
		{
			return pgWebClient.this.NodeOnExtRequest(sFrom, iMeth, sData, iPeer, sDigest);
		}
	};

	public static final int CONST_MethBase = 32;

	/**
	 * One request slot. iCookie is never 0, bUsed is set between RequestAdd and RequestDelete, and
	 * iStatus moves from Idle to Wait to Result.
	 */
	class ReqInfo
	{
		public boolean		bUsed = false;
		public int			iStatus = REQ_STA_Idle;
		public int			iCookie;
		public int 			iErrCode;
		public String 		sData;
		public String		sUser;
		public String 		sRes;
		public ReqInfo()
		{
			iCookie = GetCookie(0);
			iErrCode = 0;
			sData = "";
			sUser = "";
			sRes = "";
		}
	}
	public static final int REQ_STA_Idle = 0;
	public static final int REQ_STA_Wait = 1;
	public static final int REQ_STA_Result = 2;

	private boolean RequestInit()
	{
		try
		{
			// Start after Stop calls this again, so the indices of the last run are dropped first
			m_listReqIdle.clear();
			for( int iIdx = 0; iIdx < m_listReq.length; iIdx++ )
			{
				m_listReq[iIdx] = new ReqInfo();
				m_listReqIdle.add(new Integer(iIdx));
			}
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.RequestInit: ex=" + ex.toString());
			return false;
		}

		return true;
	}

	private void RequestClean()
	{
		try
		{
			int iIdx;
			for( iIdx = 0; iIdx < m_listReq.length; iIdx++ )
			{
				synchronized( m_listReq[iIdx] )
				{
					if( m_listReq[iIdx].bUsed )
					{
						m_listReq[iIdx].iErrCode = 10;
						m_listReq[iIdx].sRes = "";
						if( m_listReq[iIdx].iStatus == REQ_STA_Wait )
						{
							m_listReq[iIdx].notify();
						}
						m_listReq[iIdx].iStatus = REQ_STA_Result;
					}
				}
			}
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.RequestClean: ex=" + ex.toString());
		}
	}

	private int RequestProc( String sData )
	{
		try
		{
			int iReqId = ParseInt(m_Node.omlGetContent(sData, "ReqID"), -1);
			if( iReqId < 0 )
			{
				return 2;
			}

			int iIdx = (iReqId >> 16) & 0xFFFF;
			int iCookie = iReqId & 0xFFFF;
			// The index is masked to 0..65535, but only 1024 slots exist, so a higher index cannot
			// have come from RequestAdd.
			if( iIdx >= m_listReq.length )
			{
				return 2;  // Request overflow, not alloced from here
			}

			int iErr = 1;
			synchronized( m_listReq[iIdx] )
			{
				if( m_listReq[iIdx].iCookie == iCookie )
				{
					// Send Reqest
					String sBody, sTag;
					// With no user, the data is sent as it is. With a user, both values are
					// encoded into (Data) and (User) fields.
					if( m_listReq[iIdx].sUser.equals("") )
					{
						sBody = m_listReq[iIdx].sData;
					}
					else
					{
						sBody = "(Data){" + m_Node.omlEncode(m_listReq[iIdx].sData) + "}(User){" + m_Node.omlEncode(m_listReq[iIdx].sUser) + "}";
					}

					sTag = "Request:" + iReqId;
					iErr = m_Node.ObjectRequest(m_sSvrName, 35, sBody, sTag);
					// Zero or a negative value from ObjectRequest counts as sent, and the result
					// then arrives through RequestFinish.
					if( iErr <= 0 )
					{
						iErr = 0;
					}
					else
					{
						OutString("pgWebClient.RequestProc: Req failed. iErr=" + iErr);

						m_listReq[iIdx].iErrCode = iErr;
						if( m_listReq[iIdx].iStatus == REQ_STA_Wait )
						{
							m_listReq[iIdx].notify();
						}
						m_listReq[iIdx].iStatus = REQ_STA_Result;
					}
				}
				else  // Request cookie not match
				{
					// The ID was released by RequestDelete before this message was handled.
					iErr = 2;
				}
			}

			return iErr;
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.RequestProc: ex=" + ex.toString());
		}

		return 1;  // Other fails
	}

	private int RequestFinish( int iErrCode, String sData, String sTag )
	{
		try
		{
			// The text after the first ':' is the ID, e.g. "Request:203307" gives 203307.
			int iPos = sTag.indexOf(':');
			int iReqId = ParseInt(sTag.substring(iPos + 1), -1);
			if( iReqId < 0 )
			{
				return 0;
			}

			int iIdx = (iReqId >> 16) & 0xFFFF;
			int iCookie = iReqId & 0xFFFF;
			if( iIdx >= m_listReq.length )
			{
				return 0;  // Request index out of range
			}

			synchronized( m_listReq[iIdx] )
			{
				if( m_listReq[iIdx].iCookie == iCookie )
				{
					m_listReq[iIdx].iErrCode = iErrCode;
					m_listReq[iIdx].sRes = sData;
					if( m_listReq[iIdx].iStatus == REQ_STA_Wait )
					{
						m_listReq[iIdx].notify();
					}
					m_listReq[iIdx].iStatus = REQ_STA_Result;
				}
			}

			return 1;
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.RequestFinish: ex=" + ex.toString());
		}

		return 0;
	}

	private int RequestAdd( String sData, String sUser )
	{
		try
		{
			int iIdx;
			synchronized( m_listReqIdle )
			{
				// When all 1024 slots are taken, get(0) throws IndexOutOfBoundsException. The
				// catch then returns -1 and Request reports -19.
				iIdx = m_listReqIdle.get(0).intValue();
				m_listReqIdle.remove(0);
			}
			if( iIdx < 0 )
			{
				return -1;
			}

			synchronized( m_listReq[iIdx] )
			{
				m_listReq[iIdx].bUsed = true;
				m_listReq[iIdx].iStatus = REQ_STA_Idle;
				m_listReq[iIdx].iCookie = GetCookie(m_listReq[iIdx].iCookie);
				m_listReq[iIdx].sData = sData;
				m_listReq[iIdx].sUser = sUser;
				m_listReq[iIdx].sRes = "";
				m_listReq[iIdx].iErrCode = 0;
			}

			// The request ID puts the slot index in the high 16 bits and the slot cookie in the
			// low 16. For example, slot 3 with cookie 0x1A2B gives 0x00031A2B, which is 203307.
			// With 1024 slots the index stays below 0x400, so a valid ID is always positive and
			// any negative return can signal failure.
			return ((iIdx << 16) & 0xFFFF0000) | (m_listReq[iIdx].iCookie & 0xFFFF);
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.RequestAdd: ex=" + ex.toString());
		}

		return -1;
	}

	private String RequestDelete( int iReqId )
	{
		try
		{
			int iIdx = (iReqId >> 16) & 0xFFFF;
			int iCookie = iReqId & 0xFFFF;

			if( iIdx >= m_listReq.length )
			{
				return "";
			}

			String sRet = "";
			boolean bFreed = false;
			synchronized( m_listReq[iIdx] )
			{
				if( m_listReq[iIdx].iCookie == iCookie )
				{
					sRet = m_listReq[iIdx].sRes;
					// The cookie changes before the slot is freed, so a reply or queued Req? for
					// this ID that arrives later fails the cookie check instead of touching the
					// next owner's data.
					m_listReq[iIdx].iCookie = GetCookie(m_listReq[iIdx].iCookie);
					m_listReq[iIdx].iStatus = REQ_STA_Idle;
					m_listReq[iIdx].bUsed = false;
					bFreed = true;
				}
			}

			// Only a slot released here goes back to the idle list
			if( bFreed )
			{
				synchronized( m_listReqIdle )
				{
					m_listReqIdle.add(new Integer(iIdx));
				}
			}

			return sRet;
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.RequestDelete: ex=" + ex.toString());
		}

		return "";
	}

	private int RequestWait( int iReqId )
	{
		try
		{
			int iIdx = (iReqId >> 16) & 0xFFFF;
			int iCookie = iReqId & 0xFFFF;

			if( iIdx >= m_listReq.length )
			{
				return 2;  // Request overflow, not alloced from here
			}

			int iRet = 1;
			synchronized( m_listReq[iIdx] )
			{
				if( m_listReq[iIdx].iCookie == iCookie )
				{
					// The reply may already have arrived on the node thread. In that case the
					// status is Result, the wait is skipped and the stored code is returned at
					// once. Only a slot marked Wait gets notified.
					if( m_listReq[iIdx].iStatus == REQ_STA_Idle )
					{
						m_listReq[iIdx].iStatus = REQ_STA_Wait;
					}
					if( m_listReq[iIdx].iStatus == REQ_STA_Wait )
					{
						m_listReq[iIdx].wait();
					}
					iRet = m_listReq[iIdx].iErrCode;
				}
			}

			return iRet;
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.RequestWait: ex=" + ex.toString());
		}

		return 1;  // Other fails
	}

	private void NotifyPush( String sData )
	{
		try
		{
			synchronized( m_listNotify )
			{
				m_listNotify.add(new String(sData));
				// Notifies only when NotifyPopWait has flagged a waiter; otherwise the entry just
				// queues.
				if( m_bNotifyWait )
				{
					m_listNotify.notify();
				}
			}
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.NotifyPush: ex=" + ex.toString());
		}
	}

	private String NotifyPop()
	{
		try
		{
			String sRet = "";
			synchronized( m_listNotify )
			{
				if( !m_listNotify.isEmpty() )
				{
					sRet = m_listNotify.remove();
				}
			}

			return sRet;
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.NotifyPop: ex=" + ex.toString());
		}

		return "";
	}

	private String NotifyPopWait( int iTimeout )
	{
		try
		{
			String sRet = "";
			synchronized( m_listNotify )
			{
				if( m_listNotify.isEmpty() )
				{
					m_bNotifyWait = true;
					// Waits only once. An iTimeout of 0 waits until a push arrives, and a negative
					// value throws so the catch returns "". The list may still be empty after a
					// timeout.
					m_listNotify.wait(iTimeout);
					m_bNotifyWait = false;
				}
				if( !m_listNotify.isEmpty() )
				{
					sRet = m_listNotify.remove();
				}
			}

			return sRet;
		}
		catch(Exception ex)
		{
			OutString("pgWebClient.NotifyPopWait: ex=" + ex.toString());
		}

		return "";
	}

	private Random m_Random = new Random();

	/**
	 * Returns a cookie in 1..65535 that differs from iExc. The cookie changes whenever a slot is
	 * taken or released, so an ID issued earlier for that slot stops matching and late replies or
	 * repeated GetResult calls leave the slot alone.
	 */
	private int GetCookie( int iExc )
	{
		int iRet;
		while( true )
		{
			iRet = m_Random.nextInt() & 0xFFFF;
			if( iRet != 0 && iRet != iExc )
			{
				return iRet;
			}
		}
	}
}
