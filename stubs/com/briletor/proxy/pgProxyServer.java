package com.briletor.proxy;

import com.briletor.plugin.pgJNINode;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;

//	Stand-in for the proxy server that pgWebClient logs in to, which can't be had here.
//	It listens on 127.0.0.1, logs in the users given at its start and, as the end of the line,
//	answers each request with the request body as it received it.
//	Start: java -cp target/classes com.briletor.proxy.pgProxyServer <port> <server name> <user>=<password> ...
//	Console lines: "notify <user> <text>" and "shutdown".
//	Wire format: one DataOutputStream.writeUTF frame of OML a message, see com.briletor.plugin.pgJNINode.

public class pgProxyServer
{
	private static final int ERR_Login = 1;
	private static final int ERR_Method = 2;
	private static final int ERR_NoSession = 11;

	private final String m_sName;
	private final HashMap<String, String> m_mapUser = new HashMap<String, String>();
	// User name to the connection of the user's session
	private final HashMap<String, DataOutputStream> m_mapSession = new HashMap<String, DataOutputStream>();
	private final ServerSocket m_Server;

	public pgProxyServer( int iPort, String sName, String[] sUsers ) throws Exception
	{
		m_sName = sName;
		for( String sUser : sUsers )
		{
			int iPos = sUser.indexOf('=');
			m_mapUser.put(sUser.substring(0, iPos), sUser.substring(iPos + 1));
		}
		m_Server = new ServerSocket(iPort, 50, InetAddress.getByName("127.0.0.1"));
		new AcceptThread().start();
	}

	public int GetPort()
	{
		return m_Server.getLocalPort();
	}

	// Sends sText to the user's session as a server notify. False when the user has no session.
	public boolean Notify( String sUser, String sText )
	{
		synchronized( m_mapSession )
		{
			DataOutputStream out = m_mapSession.get(sUser);
			if( out == null )
			{
				OutString("notify " + sUser + ": no session");
				return false;
			}
			OutString("notify " + sUser + ": " + sText);
			return Send(out, "(Meth){36}(From){" + pgJNINode.omlEncode(sUser) + "}(Digest){"
				+ pgJNINode.omlEncode(m_sName) + "}(Data){" + pgJNINode.omlEncode(sText) + "}");
		}
	}

	// Sends each session the status notice of a shutdown and forgets the sessions.
	public void Shutdown()
	{
		synchronized( m_mapSession )
		{
			for( DataOutputStream out : m_mapSession.values() )
			{
				Send(out, "(Meth){0}(From){" + pgJNINode.omlEncode(m_sName) + "}(Digest){}(Data){"
					+ pgJNINode.omlEncode("(Action){0}") + "}");
			}
			m_mapSession.clear();
		}
		OutString("shutdown");
	}

	private static boolean Send( DataOutputStream out, String sMsg )
	{
		try
		{
			synchronized( out )
			{
				out.writeUTF(sMsg);
			}
			return true;
		}
		catch( Exception ex )
		{
			return false;
		}
	}

	public static void OutString( String sMsg )
	{
		System.out.println(sMsg);
	}

	class AcceptThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				while( true )
				{
					new SessionThread(m_Server.accept()).start();
				}
			}
			catch( Exception ex )
			{
				OutString("pgProxyServer.Accept: ex=" + ex.toString());
			}
		}
	}

	class SessionThread extends Thread
	{
		private final Socket m_Sock;

		SessionThread( Socket sock )
		{
			m_Sock = sock;
		}

		@Override
		public void run()
		{
			String sUser = "";
			DataOutputStream out = null;
			try
			{
				DataInputStream in = new DataInputStream(m_Sock.getInputStream());
				out = new DataOutputStream(m_Sock.getOutputStream());
				while( true )
				{
					String sMsg = in.readUTF();
					int iMeth = Integer.parseInt(pgJNINode.omlGetContent(sMsg, "Meth"));
					String sData = pgJNINode.omlGetContent(sMsg, "Data");
					String sRes = "";
					int iErr = 0;
					synchronized( m_mapSession )
					{
						boolean bSession = m_mapSession.get(sUser) == out;
						if( iMeth == 32 )  // Login
						{
							String sLogin = pgJNINode.omlGetContent(sData, "User");
							if( pgJNINode.omlGetContent(sData, "Pass").equals(m_mapUser.get(sLogin)) )
							{
								sUser = sLogin;
								m_mapSession.put(sUser, out);
								OutString("login " + sUser);
							}
							else
							{
								iErr = ERR_Login;
								OutString("login " + sLogin + ": refused");
							}
						}
						else if( iMeth == 33 )  // Logout
						{
							if( bSession )
							{
								m_mapSession.remove(sUser);
							}
							OutString("logout " + sUser);
						}
						else if( iMeth == 35 )  // Request
						{
							if( bSession )
							{
								sRes = sData;
								OutString("request " + sUser + ": " + sData);
							}
							else
							{
								iErr = ERR_NoSession;
							}
						}
						else
						{
							iErr = ERR_Method;
						}
					}
					Send(out, "(From){" + pgJNINode.omlEncode(m_sName) + "}(Tag){" + pgJNINode.omlEncode(pgJNINode.omlGetContent(sMsg, "Tag"))
						+ "}(Err){" + iErr + "}(Data){" + pgJNINode.omlEncode(sRes) + "}");
				}
			}
			catch( Exception ex )
			{}

			// A closed connection ends its session
			synchronized( m_mapSession )
			{
				if( out != null && m_mapSession.get(sUser) == out )
				{
					m_mapSession.remove(sUser);
					OutString("closed " + sUser);
				}
			}
		}
	}

	public static void main( String[] args ) throws Exception
	{
		pgProxyServer server = new pgProxyServer(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
		OutString("pgProxyServer: " + args[1] + " listening on 127.0.0.1:" + server.GetPort());

		// End of input leaves the server running
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String sLine;
		while( (sLine = reader.readLine()) != null )
		{
			String[] sWord = sLine.trim().split(" ", 3);
			if( sWord[0].equals("notify") && sWord.length == 3 )
			{
				server.Notify(sWord[1], sWord[2]);
			}
			else if( sWord[0].equals("shutdown") )
			{
				server.Shutdown();
			}
		}
	}
}
