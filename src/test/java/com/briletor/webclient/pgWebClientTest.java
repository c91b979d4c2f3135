package com.briletor.webclient;

import com.briletor.plugin.pgJNINode;
import com.briletor.proxy.pgProxyServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

//	Each test runs pgWebClient against the stand-in proxy on a free loopback port.

public class pgWebClientTest
{
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();
	private pgProxyServer m_Proxy;
	private File m_Cfg;

	@Before
	public void SetUp() throws Exception
	{
		// Port 0 lets the system pick a free port, which GetPort reports; "alice=secret" is split
		// at the first '=' into user and password.
		m_Proxy = new pgProxyServer(0, "proxy", new String[] { "alice=secret" });
		m_Cfg = m_Folder.newFile("webclient.cfg");
	}

	private pgWebClient StartClient( String sPass, String sExtra ) throws Exception
	{
		// The address puts the host in the 4th field and the port in the 5th, which is the layout
		// pgJNINode.Start parses; sExtra is appended inside the Node element.
		WriteCfg("(Node){\n(SvrName){proxy}\n(SvrAddr){0:0:0:127.0.0.1:" + m_Proxy.GetPort()
			+ ":0}\n(UserName){alice}\n(UserPass){" + sPass + "}" + sExtra + "}\n");
		pgWebClient client = new pgWebClient();
		assertTrue(client.Start(m_Cfg.getPath()));
		return client;
	}

	private void WriteCfg( String sCfg ) throws Exception
	{
		try( FileWriter fw = new FileWriter(m_Cfg) )
		{
			fw.write(sCfg);
		}
	}

	// Polls for about 10 s at the most
	private static boolean WaitFor( BooleanSupplier cond ) throws Exception
	{
		// At most 100 tries of 100 ms; the check after the loop lets a condition that turned true
		// during the last sleep still pass.
		for( int iTry = 0; iTry < 100 && !cond.getAsBoolean(); iTry++ )
		{
			Thread.sleep(100);
		}
		return cond.getAsBoolean();
	}

	@Test
	public void StartLoginAndRequest() throws Exception
	{
		pgWebClient client = StartClient("secret", "");
		// Until the login finishes, Request returns -10 and GetNode stays null.
		assertEquals(-10, client.Request("x", ""));
		assertNull(client.GetNode());
		assertTrue(WaitFor(() -> client.GetNode() != null));

		int iReqId = client.Request("hello", "");
		assertTrue(iReqId > 0);
		assertEquals("hello", client.GetResult(iReqId));
		// Reading a result a second time gives "", so each result can be taken only once.
		assertEquals("", client.GetResult(iReqId));

		// The body contains (, ), {, } and \ to check that escaping round-trips; with a user
		// given, the proxy's echo comes back wrapped in Data and User elements.
		String sData = "a(b){c}\\d";
		String sRes = client.GetResult(client.Request(sData, "bob(1)"));
		assertTrue(sRes.startsWith("(Data){"));
		assertEquals(sData, pgJNINode.omlGetContent(sRes, "Data"));
		assertEquals("bob(1)", pgJNINode.omlGetContent(sRes, "User"));
		client.Stop();
	}

	@Test
	public void Notify() throws Exception
	{
		pgWebClient client = StartClient("secret", "");
		assertTrue(WaitFor(() -> client.GetNode() != null));
		assertEquals("", client.GetNotify());
		assertTrue(m_Proxy.Notify("alice", "news"));
		assertEquals("news", client.GetNotifyWait(5000));
		client.Stop();
	}

	@Test
	public void RestartAfterShutdown() throws Exception
	{
		pgWebClient client = StartClient("secret", "");
		assertTrue(WaitFor(() -> client.GetNode() != null));
		// Shutdown sends status notice Meth 0 with (Action){0} and drops alice's session, so the
		// client must lose its node and then log in again by itself.
		m_Proxy.Shutdown();
		assertTrue(WaitFor(() -> client.GetNode() == null));
		assertTrue(WaitFor(() -> client.GetNode() != null));
		assertEquals("again", client.GetResult(client.Request("again", "")));
		client.Stop();
	}

	@Test(timeout = 15000)
	public void Stop() throws Exception
	{
		// Stopped before the node thread's first pass: it ends, logged out
		StartClient("secret", "").Stop();
		// Notify returns false once the proxy holds no session for alice, which happens after a
		// logout or a closed connection.
		assertTrue(WaitFor(() -> !m_Proxy.Notify("alice", "gone")));

		pgWebClient client = StartClient("secret", "");
		assertTrue(WaitFor(() -> client.GetNode() != null));
		client.Stop();
		assertEquals(-10, client.Request("x", ""));
		assertTrue(WaitFor(() -> !m_Proxy.Notify("alice", "gone")));

		// Started again: still 1024 slots, so a held request keeps its result
		assertTrue(client.Start(m_Cfg.getPath()));
		assertTrue(WaitFor(() -> client.GetNode() != null));
		int iFirst = client.Request("first", "");
		// "first" plus 1023 more makes 1024 unread results, so the next request is refused with
		// -19 while "first" is still readable.
		for( int iReq = 1; iReq < 1024; iReq++ )
		{
			assertTrue(client.Request("more", "") > 0);
		}
		assertEquals(-19, client.Request("over", ""));
		assertEquals("first", client.GetResult(iFirst));
		client.Stop();
	}

	@Test
	public void WrongPasswordLeavesClientUnserviced() throws Exception
	{
		pgWebClient client = StartClient("wrong", "");
		// A refused login gives no state change to poll for, so a fixed wait is used.
		Thread.sleep(1000);
		assertEquals(-10, client.Request("x", ""));
		assertNull(client.GetNode());
		client.Stop();
	}

	@Test
	public void LoadConfigRules() throws Exception
	{
		pgWebClient client = StartClient("secret", "(MaxPeer){3}(Digest){1}");
		assertTrue(WaitFor(() -> client.GetNode() != null));
		// The configured MaxPeer of 3 shows up as 16 in the node string, and Digest 1 ends the
		// server string.
		assertTrue(client.GetNode().Node.contains(";MaxPeer=16;"));
		assertTrue(client.GetNode().Server.endsWith(";Digest=1"));

		// Both a blank LclAddr and an empty file make LoadConfig fail.
		WriteCfg("(Node){(LclAddr){   }}");
		assertFalse(client.LoadConfig());
		WriteCfg("");
		assertFalse(client.LoadConfig());
		client.Stop();
	}

	@Test
	public void ParseInt()
	{
		// Empty text gives 0, while text that is not a number gives the default.
		assertEquals(0, pgWebClient.ParseInt("", 16));
		assertEquals(16, pgWebClient.ParseInt("abc", 16));
		assertEquals(42, pgWebClient.ParseInt("42", 16));
	}
}
