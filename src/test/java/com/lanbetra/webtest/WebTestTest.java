/*
 * Integration tests that start an embedded Jetty server on a loopback port, serving a temporary
 * webapp folder with the project's web.xml, and check the markup WebTest returns. Requests go
 * through get with either a WAP or an HTML Accept header. Setup writes a sites list under WEB-INF,
 * and later tests add their own data files there through write. The server and folder are created
 * once per class and shared by every test.
 */
package com.lanbetra.webtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class WebTestTest
{
    /**
     * Accept value that makes a request count as coming from a WAP client.
     */
    private static final String WAP="text/vnd.wap.wml";

    @ClassRule
    public static TemporaryFolder tmp=new TemporaryFolder();

    private static Server server;
    private static File root;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // The webapp folder sits inside the temporary root, so the root's outside.txt is reached
        // as "../outside.txt" in onlyWebappFilesAreRead.
        root=tmp.newFolder("webapp");
        new File(root,"WEB-INF").mkdir();
        // Ten valid entries, a header and a blank line; entry 1 carries & and $ for the escaping
        // checks, and after entry 5 a "//" line and a tab-less line are added that must not be
        // listed.
        StringBuffer sites=new StringBuffer("# address<TAB>description\n\n");
        for(int ii=1;ii<=10;ii++)
        {
            sites.append("http://localhost/"+ii+"\tSite "+ii+(ii==1?" A&B $5":"")+"\n");
            sites.append(ii==5?"// http://localhost/x\tskipped\nno tab here\n":"");
        }
        write("WEB-INF/sites.txt",sites.toString());

        server=new Server();
        ServerConnector connector=new ServerConnector(server);
        // No port is set, so an ephemeral one is bound and read back only after start.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext webapp=new WebAppContext();
        webapp.setContextPath("/");
        webapp.setResourceBase(root.getAbsolutePath());
        // Relative path, resolved against the working directory, so tests must run from the
        // project root.
        webapp.setDescriptor(new File("src/main/webapp/WEB-INF/web.xml").getAbsolutePath());
        // Extra mapping that noConfigurationGivesErrorCard expects to report an unreadable
        // configuration file.
        webapp.addServlet(WebTest.class,"/bare");
        server.setHandler(webapp);
        server.start();
        base="http://127.0.0.1:"+connector.getLocalPort()+"/";
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.stop();
    }

    private static void write(String path,String text) throws Exception
    {
        Files.write(new File(root,path).toPath(),text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Any status other than 200 fails the calling test before the body is read; the \A delimiter
     * makes the whole stream one token, and an empty body gives "".
     */
    private static String get(String url,String accept,String method) throws Exception
    {
        HttpURLConnection conn=(HttpURLConnection)new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept",accept);
        assertEquals(200,conn.getResponseCode());
        InputStream in=conn.getInputStream();
        Scanner scanner=new Scanner(in,"UTF-8").useDelimiter("\\A");
        String body=scanner.hasNext()?scanner.next():"";
        in.close();
        return body;
    }

    private static int count(String text,String part)
    {
        // Limit -1 keeps trailing empty pieces, so a match at the very end still counts: "x<option
        // y<option " splits into 3 pieces, giving 2.
        return text.split(java.util.regex.Pattern.quote(part),-1).length-1;
    }

    @Test
    public void nonWapBrowserGetsHtml() throws Exception
    {
        String body=get(base,"text/html","POST");
        assertTrue(body.contains("<center>Could not detect WAP client</center>"));
        assertTrue(!body.contains("<wml>"));
    }

    @Test
    public void noConfigurationGivesErrorCard() throws Exception
    {
        String body=get(base+"bare",WAP,"GET");
        assertTrue(body.contains("<p>Could not read configuration file.</p>"));
    }

    @Test
    public void listIsPagedAndEscaped() throws Exception
    {
        String page1=get(base,WAP,"GET");
        // 9 options means 8 sites plus the Next entry.
        assertEquals(9,count(page1,"<option "));
        // & becomes &amp; and $ is doubled, as WML reserves $ for variables.
        assertTrue(page1.contains(">Site 1 A&amp;B $$5</option>"));
        assertTrue(page1.contains(">Site 8</option>"));
        assertTrue(page1.contains("pg=2&amp;act=vctr")&&page1.contains(">...Next</option>"));
        assertTrue(!page1.contains("...Prev")&&!page1.contains("skipped"));

        String page2=get(base+"?cnf=WEB-INF/sites.txt&pg=2",WAP,"GET");
        // Page 2 holds the remaining Site 9 and Site 10 plus Prev.
        assertEquals(3,count(page2,"<option "));
        assertTrue(page2.contains("pg=1&amp;act=vctr")&&page2.contains(">...Prev</option>"));
        assertTrue(page2.contains(">Site 9</option>")&&page2.contains(">Site 10</option>"));
        assertTrue(!page2.contains("...Next"));

        write("WEB-INF/empty.txt","# address<TAB>description\n");
        // The query names the file without "cnf=", and a file with only a header line yields no
        // list.
        String empty=get(base+"?WEB-INF/empty.txt",WAP,"GET");
        assertTrue(empty.contains("<p>No data</p>")&&!empty.contains("<select"));
        // Page 3 starts past the tenth entry, so it is empty.
        assertTrue(get(base+"?cnf=WEB-INF/sites.txt&pg=3",WAP,"GET").contains("<p>No data</p>"));
    }

    @Test(timeout=60000)
    public void siteCheckFollowsTheList() throws Exception
    {
        // Port 0 picks a free port; length -1 sends headers with no body, and only /dated sets
        // Last-Modified.
        HttpServer site=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
        site.createContext("/dated",exchange ->
        {
            exchange.getResponseHeaders().add("Last-Modified","Tue, 01 Sep 2026 10:00:00 GMT");
            exchange.sendResponseHeaders(200,-1);
            exchange.close();
        });
        site.createContext("/plain",exchange ->
        {
            exchange.sendResponseHeaders(200,-1);
            exchange.close();
        });
        site.start();
        // The port is bound and released at once, so nothing listens there and connecting is
        // refused.
        ServerSocket socket=new ServerSocket(0,1,java.net.InetAddress.getByName("127.0.0.1"));
        int closed=socket.getLocalPort();
        socket.close();
        // Kept open but never accepted, so a connection can be queued yet gets no reply; the test
        // timeout bounds that wait.
        ServerSocket silent=new ServerSocket(0,1,java.net.InetAddress.getByName("127.0.0.1"));
        try
        {
            String local="http://127.0.0.1:"+site.getAddress().getPort();
            write("WEB-INF/check.txt",local+"/dated\tDated\n"+local+"/plain\tPlain\n"
              +"http://127.0.0.1:"+closed+"/\tClosed\n"
              +"http://127.0.0.1:"+silent.getLocalPort()+"/\tSilent\n");
            String list=get(base+"?cnf=WEB-INF/check.txt",WAP,"GET");
            // Piece 0 is the text before the first onpick, so link ii sits in piece ii+1; &amp; is
            // undone to get a usable URL.
            String[] links=list.split("onpick=\"");
            String[] answers=new String[4];
            for(int ii=0;ii<4;ii++)
            {
                String link=links[ii+1].substring(0,links[ii+1].indexOf('"')).replace("&amp;","&");
                answers[ii]=get(link,WAP,"GET");
            }
            assertTrue(answers[0].contains("Site: "+local+"/dated is alive. Last modified: "));
            assertTrue(answers[1].contains("Site: "+local+"/plain is alive</p>"));
            assertTrue(answers[2].contains("Site: http://127.0.0.1:"+closed+"/ does not respond"));
            assertTrue(answers[3].contains(":"+silent.getLocalPort()+"/ does not respond"));
        }
        finally
        {
            // Both listeners are released even when an assertion fails.
            silent.close();
            site.stop(0);
        }
    }

    @Test
    public void changedFileIsReadAgain() throws Exception
    {
        File file=new File(root,"WEB-INF/changing.txt");
        write("WEB-INF/changing.txt","http://localhost/a\tFirst\n");
        assertTrue(get(base+"?cnf=WEB-INF/changing.txt",WAP,"GET").contains(">First</option>"));
        long stamp=file.lastModified();
        write("WEB-INF/changing.txt","http://localhost/b\tSecond\n");
        // The new timestamp is 10 s older than the first version's, so the reload must follow any
        // change of timestamp, not only a newer one.
        file.setLastModified(stamp-10000);
        String body=get(base+"?cnf=WEB-INF/changing.txt",WAP,"GET");
        assertTrue(body.contains(">Second</option>")&&!body.contains("First"));
    }

    @Test
    public void onlyWebappFilesAreRead() throws Exception
    {
        // Created in the temporary root, beside rather than inside the webapp folder.
        File outside=tmp.newFile("outside.txt");
        Files.write(outside.toPath(),"http://localhost/\tOutside\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(get(base+"?cnf="+outside.getAbsolutePath(),WAP,"GET")
          .contains("<p>Could not open data file</p>"));
        assertTrue(get(base+"?cnf=../outside.txt",WAP,"GET").contains("<p>Could not open data file</p>"));
        // A missing file inside WEB-INF gives the same message on the act=dt path.
        assertTrue(get(base+"?cnf=WEB-INF/missing.txt&act=dt&pg=1",WAP,"GET")
          .contains("<p>Could not open data file</p>"));
    }
}
