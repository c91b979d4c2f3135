import com.briletor.webclient.pgWebClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;

//	Example of the pgWebClient library: each line of standard input is sent as one request.
//	Run after the build: java -cp target/classes example/WebClientExample.java webclient.cfg [user]

public class WebClientExample
{
	public static void main( String[] args ) throws Exception
	{
		String sUser = (args.length > 1) ? args[1] : "";
		pgWebClient client = new pgWebClient();
		if( !client.Start(args[0]) )
		{
			return;
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String sLine;
		while( (sLine = reader.readLine()) != null )
		{
			// -10 until the client has logged in: try again for about 10 s
			int iReqId = client.Request(sLine, sUser);
			for( int iTry = 0; iReqId == -10 && iTry < 100; iTry++ )
			{
				Thread.sleep(100);
				iReqId = client.Request(sLine, sUser);
			}
			if( iReqId < 0 )
			{
				System.out.println("error: " + iReqId);
			}
			else
			{
				System.out.println("result: " + client.GetResult(iReqId));
			}

			String sNotify;
			while( !(sNotify = client.GetNotify()).equals("") )
			{
				System.out.println("notify: " + sNotify);
			}
		}

		System.out.println("notify: " + client.GetNotifyWait(10000));
		client.Stop();
	}
}
