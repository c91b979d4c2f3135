package com.briletor.plugin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

//	Stand-in for the binding to the native node library, which can't be had here.
//	A small pure-Java node: Start connects over TCP to the server named in Server, and
//	PumpMessage hands what arrives to NodeProc on the calling thread.
//
//	Wire format (shared with com.briletor.proxy.pgProxyServer): each message is one
//	DataOutputStream.writeUTF frame of OML elements, each value encoded with omlEncode.
//	  node to server : (Meth){n}(Tag){request tag}(Data){body}
//	  server reply   : (From){server name}(Tag){request tag}(Err){n}(Data){body}
//	  server message : (Meth){n}(From){sender}(Digest){digest}(Data){body}
//	A frame without a Meth element is a reply.
//	Address "a:b:c:host:port:d": the IPv4 host is the 4th field and the port the 5th.

public class pgJNINode
{
	public String Control = "";
	public String Node = "";
	public String Local = "";
	public String Server = "";
	public pgJNINodeProc NodeProc = null;

	private static final String NODE_VER = "1.0";
	private static final int ERR_Network = 4;

	// The node never locks itself: pgWebClient synchronizes on it around PostMessage and Stop.
	private final Object m_Lock = new Object();
	private final LinkedBlockingQueue<String> m_queMsg = new LinkedBlockingQueue<String>();
	private final ArrayList<String> m_listWait = new ArrayList<String>();
	private Socket m_Socket = null;
	private DataOutputStream m_Out = null;
	private String m_sSvrName = "";
	private boolean m_bStarted = false;

	public static int Initialize( Object oParam )
	{
		// Nothing native to load
		return 1;
	}

	public static void Clean()
	{
	}

	public int Start( int iOption )
	{
		Socket sock = new Socket();
		try
		{
			String[] sLcl = GetParam(Local, "Addr").split(":");
			String[] sSvr = GetParam(Server, "Addr").split(":");
			sock.bind(new InetSocketAddress(sLcl[3], Integer.parseInt(sLcl[4])));
			sock.connect(new InetSocketAddress(sSvr[3], Integer.parseInt(sSvr[4])), 5000);
			synchronized( m_Lock )
			{
				m_queMsg.clear();
				m_listWait.clear();
				m_sSvrName = GetParam(Server, "Name");
				m_Socket = sock;
				m_Out = new DataOutputStream(sock.getOutputStream());
				m_bStarted = true;
			}
			new ReceiveThread(sock).start();
			return 1;
		}
		catch( Exception ex )
		{
			try
			{
				sock.close();
			}
			catch( Exception ignored )
			{}
		}
		return 0;
	}

	public void Stop()
	{
		synchronized( m_Lock )
		{
			try
			{
				if( m_Socket != null )
				{
					m_Socket.close();
				}
			}
			catch( Exception ignored )
			{}
			m_Socket = null;
			m_Out = null;
			m_bStarted = false;
			// Wakes a thread blocked in PumpMessage
			m_queMsg.add("");
		}
	}

	public int PostMessage( String sMsg )
	{
		synchronized( m_Lock )
		{
			if( !m_bStarted )
			{
				return ERR_Network;
			}
			m_queMsg.add(sMsg.equals("__exit") ? "" : "(Meth){36}(From){}(Digest){}(Data){" + omlEncode(sMsg) + "}");
		}
		return 0;
	}

	public int PumpMessage( int iOption )
	{
		try
		{
			String sMsg = m_queMsg.take();
			if( sMsg.equals("") )
			{
				return 0;
			}

			String sFrom = omlGetContent(sMsg, "From");
			String sData = omlGetContent(sMsg, "Data");
			String sMeth = omlGetContent(sMsg, "Meth");
			if( sMeth.equals("") )
			{
				NodeProc.OnReply(sFrom, Integer.parseInt(omlGetContent(sMsg, "Err")), sData, omlGetContent(sMsg, "Tag"));
			}
			else
			{
				NodeProc.OnExtRequest(sFrom, Integer.parseInt(sMeth), sData, 0, omlGetContent(sMsg, "Digest"));
			}
			return 1;
		}
		catch( InterruptedException ex )
		{
			return 0;
		}
	}

	public int ObjectRequest( String sObj, int iMeth, String sData, String sParam )
	{
		synchronized( m_Lock )
		{
			if( m_Out == null || !sObj.equals(m_sSvrName) )
			{
				return ERR_Network;
			}
			try
			{
				m_Out.writeUTF("(Meth){" + iMeth + "}(Tag){" + omlEncode(sParam) + "}(Data){" + omlEncode(sData) + "}");
			}
			catch( Exception ex )
			{
				return ERR_Network;
			}
			m_listWait.add(sParam);
		}
		return 0;
	}

	class ReceiveThread extends Thread
	{
		private final Socket m_Sock;

		ReceiveThread( Socket sock )
		{
			m_Sock = sock;
			setDaemon(true);
		}

		@Override
		public void run()
		{
			try
			{
				DataInputStream in = new DataInputStream(m_Sock.getInputStream());
				while( true )
				{
					String sMsg = in.readUTF();
					synchronized( m_Lock )
					{
						if( m_Socket != m_Sock )
						{
							return;
						}
						if( omlGetContent(sMsg, "Meth").equals("") )
						{
							m_listWait.remove(omlGetContent(sMsg, "Tag"));
						}
						m_queMsg.add(sMsg);
					}
				}
			}
			catch( Exception ex )
			{}

			// The connection broke while started: fail the waiting requests and report the error.
			synchronized( m_Lock )
			{
				if( m_Socket != m_Sock )
				{
					return;
				}
				m_Out = null;
				String sFrom = "(From){" + omlEncode(m_sSvrName) + "}";
				for( String sTag : m_listWait )
				{
					m_queMsg.add(sFrom + "(Tag){" + omlEncode(sTag) + "}(Err){" + ERR_Network + "}(Data){}");
				}
				m_listWait.clear();
				m_queMsg.add("(Meth){1}" + sFrom + "(Digest){}(Data){" + omlEncode("(Meth){32}(Error){" + ERR_Network + "}") + "}");
			}
		}
	}

	public static String omlEncode( String sVal )
	{
		StringBuilder sb = new StringBuilder();
		for( char c : sVal.toCharArray() )
		{
			if( "(){}\\".indexOf(c) >= 0 )
			{
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static String omlGetContent( String sOml, String sPath )
	{
		String sCur = sOml;
		for( String sName : sPath.split("\\.") )
		{
			sCur = FindElement(sCur, sName);
			if( sCur == null )
			{
				return "";
			}
		}

		// Undo the escapes of omlEncode
		StringBuilder sb = new StringBuilder();
		for( int iPos = 0; iPos < sCur.length(); iPos++ )
		{
			if( sCur.charAt(iPos) == '\\' && iPos + 1 < sCur.length() )
			{
				iPos++;
			}
			sb.append(sCur.charAt(iPos));
		}
		return sb.toString();
	}

	// Returns the raw content of the first element named sName at the top level of sOml, or null.
	// Text between elements is skipped.
	private static String FindElement( String sOml, String sName )
	{
		int iPos = 0;
		while( iPos < sOml.length() )
		{
			char c = sOml.charAt(iPos);
			if( c == '\\' )
			{
				iPos += 2;
				continue;
			}
			int iClose = c == '(' ? sOml.indexOf(')', iPos) : -1;
			if( iClose < 0 || !sOml.startsWith("{", iClose + 1) )
			{
				iPos++;
				continue;
			}

			// The content runs to the matching '}'
			int iDepth = 0;
			int iEnd = iClose + 1;
			for( ; iEnd < sOml.length(); iEnd++ )
			{
				char e = sOml.charAt(iEnd);
				if( e == '\\' )
				{
					iEnd++;
				}
				else if( e == '{' )
				{
					iDepth++;
				}
				else if( e == '}' && --iDepth == 0 )
				{
					break;
				}
			}
			if( iEnd >= sOml.length() )
			{
				return null;
			}
			if( sOml.substring(iPos + 1, iClose).equals(sName) )
			{
				return sOml.substring(iClose + 2, iEnd);
			}
			iPos = iEnd + 1;
		}
		return null;
	}

	public String utilCmd( String sCmd, String sParam )
	{
		if( sCmd.equals("Version") )
		{
			return "(Version){v" + NODE_VER + "}";
		}
		return "";
	}

	private static String GetParam( String sList, String sKey )
	{
		for( String sItem : sList.split(";") )
		{
			if( sItem.startsWith(sKey + "=") )
			{
				return sItem.substring(sKey.length() + 1);
			}
		}
		return "";
	}
}
