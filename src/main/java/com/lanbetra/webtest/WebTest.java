/*
 * Serves WAP phones a paged WML menu of sites read from a tab-separated data file, and checks
 * whichever site is picked by fetching it. doGet takes the request's query (or the "config" init
 * parameter) and sends WML-accepting clients to wmlClient, which reads the cnf, pg and act
 * parameters and calls writeList or checkWeb. Both load the address/description pairs through
 * getVector, which vets the path with isConfigAllowed and keeps each parsed file in the static cnf
 * cache with its modification time. checkWeb probes an address through checkSite and the URL form
 * of doGet. init must run before any request because it sets context and creates cnf.
 */
package com.lanbetra.webtest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class WebTest extends HttpServlet
{

    private static final String VERSION="ver. 1.3";
    private static final String CPR="(c) Sampleworks. mailto:info@sampleworks.example";
    private static Object SessionIdLock=new Object();
    /**
     * getId appends this many random digits, each 1 to 6, since (int)(1+6*f) with f in [0,1) gives
     * 1..6.
     */
    private static final int HOW_LONG=6;
    /**
     * Length at which writeWmlCommand cuts a command and adds "...".
     */
    private static final int MAX_WML=900;
    private static final String DEFTITLE="Sampleworks WebTest";

    /**
     * Query parameter names; DATA and VECTOR also serve as act values and as the two keys of each
     * cache entry.
     */
    private static final String CONFIG="cnf";
    private static final String FICT="fct";
    private static final String PAGE="pg";
    private static final String ACTION="act";
    private static final String CONFIG_INI="config";
    /**
     * Pairs per menu page; each pair is two Vector elements, so a page covers 16 elements.
     */
    private static final int PAGE_SIZE=8;
    private static final String DATA="dt";
    private static final String VECTOR="vctr";
    /**
     * Milliseconds, used for both the connect and the read timeout in doGet(String).
     */
    private static final int TIMEOUT=10000;

    /**
     * Defaults that init replaces with the platform's line and file separators.
     */
    private static String NEWLINE="\n";
    private static String separator="/";

    private ServletContext context;
    /**
     * Static, so it is shared by every instance; it maps a data file path to a Hashtable holding
     * the file's modification time (Long under DATA) and its parsed Vector (under VECTOR). It is
     * rebuilt empty on each init.
     */
    private static Hashtable cnf;

    public WebTest()
    {}

    public void init(ServletConfig config)
      throws ServletException
    {
        // super.init stores the config, which getInitParameter later reads.
        super.init(config);
        context=config.getServletContext();
        NEWLINE=System.getProperty("line.separator");
        separator=System.getProperty("file.separator");
        cnf=new Hashtable();
    }


    public void doPost(HttpServletRequest request,HttpServletResponse response)
      throws ServletException, IOException
    {
        // POST is handled exactly like GET.
        this.doGet(request,response);
    }

    public void doGet(HttpServletRequest request,HttpServletResponse response)
      throws ServletException, IOException
    {
        // Any query part is cut off so that generated links can append their own parameters to the
        // bare servlet URL.
        String baseURL=HttpUtils.getRequestURL(request).toString();
        int ii;
        if((ii=baseURL.indexOf("?"))>0)
        {
            baseURL=baseURL.substring(0,ii);
        }

        String cfg;
        // The whole raw query becomes the configuration, e.g. "?cnf=sites.txt&pg=2" gives
        // "cnf=sites.txt&pg=2"; the init parameter is used only when there is no query at all.
        if((cfg=request.getQueryString())==null)
        {
            cfg=getInitParameter(CONFIG_INI);
        }

        if(cfg==null)
        {
            cfg="";
        }

        String accept=request.getHeader("Accept");
        // Only clients whose Accept header names wap.wml get WML; everything else gets a short
        // HTML notice.
        if(accept!=null && accept.indexOf("wap.wml")>= 0)
        {
            wmlClient(baseURL,cfg,request,response);
        }
        else
        {
            response.setContentType("text/html");
            PrintWriter out=response.getWriter();
            out.println("<html>");
            out.println("<br><br><center>Could not detect WAP client</center>");
            out.println("</html>");
            out.flush();
            out.close();
        }

    }

    private void wmlClient(String baseURL,String cfg,HttpServletRequest request,
      HttpServletResponse response)
      throws IOException
    {
        response.setContentType("text/vnd.wap.wml");
        PrintWriter out=response.getWriter();
        out.println("<?xml version=\"1.0\"?>");
        out.println("<!DOCTYPE wml PUBLIC "+
          "\"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">");

        String cnsf, pgsf, actsf;
        int page;

        // No query and no init parameter gives the bare error card ending in ".".
        if(cfg.equals(""))
        {
            out.println(errorCard(""));
        }
        else
        {
            cnsf=getFromQuery(cfg,CONFIG+"=");
            pgsf=getFromQuery(cfg,PAGE+"=");
            actsf=getFromQuery(cfg,ACTION+"=");

            // A query without "cnf=" is taken whole as the data file path, so "?sites.txt" lists
            // sites.txt from page 1.
            if(cnsf.length()==0)
            {
                cnsf=cfg;
            }

            if(pgsf.length()==0)
            {
                pgsf="1";
            }

            try
            {
                // A pg value that is not a number, is zero or is negative falls back to page 1.
                page=Integer.parseInt(pgsf);
                if(page<=0)
                {
                    page=1;
                }
            }
            catch(Exception ignor)
            {
                page=1;
            }

            if(actsf.length()==0)
            {
                actsf=VECTOR;
            }

            // act=dt checks one site; any other act value, or none, shows the list.
            if(actsf.equals(DATA))
            {
                out.println(checkWeb(cnsf,page));
            }
            else
            {
                out.println(writeList(baseURL,cnsf,page));
            }
        }

        out.flush();
        out.close();
    }

    /**
     * Builds the error card; the Cache-Control meta asks the phone not to cache it, and errMsg is
     * escaped before insertion.
     */
    private String errorCard(String errMsg)
    {
        StringBuffer buffer=new StringBuffer("");
        buffer.append("<wml>\n");
        buffer.append("<head>\n");
        buffer.append("<meta "+
          "http-equiv=\"Cache-Control\" content=\"max-age=0\" forua=\"true\"/>\n");
        buffer.append("</head>\n");
        buffer.append("<card id=\"errorcard\" title=\"WebTest error\">\n");
        buffer.append("<p>Could not read configuration file");
        if(errMsg.length()>0)
        {
            buffer.append(" ");
            buffer.append(prepareMsg(errMsg));
        }
        else
        {
            buffer.append(".");
        }
        buffer.append("</p>\n");
        buffer.append("</card>\n");
        buffer.append("</wml>\n");
        return buffer.toString();
    }

    /**
     * Here page is the 1-based position of an address in the flat Vector, as produced by
     * writeList's links (pg=ii+1), so data[page-1] is the address and data[page] its description.
     * With 4 elements, the second pair has ii=2, pg=3, and 3<4 checks data[2] against data[3].
     */
    private String checkWeb(String cnsf,int page)
    {
        StringBuffer buffer=new StringBuffer("");
        Vector data=getVector(cnsf);

        buffer.append("<wml>\n");
        // A fresh getId value gives each card its own id.
        buffer.append("<card id=\"c"+getId()+"\" title=\""+DEFTITLE+"\">\n");

        buffer.append("<do type=\"prev\">\n");
        buffer.append("<prev/>\n");
        buffer.append("</do>\n");

        if(data==null)
        {
            buffer.append("<p>Could not open data file</p>\n");
        }
        else
        {
            if(page>=data.size())
            {
                buffer.append("<p>No data</p>\n");
            }
            else
            {
                buffer.append("<p>\n");
                buffer.append(checkSite((String)data.elementAt(page-1),
                  (String)data.elementAt(page)));
                buffer.append("</p>\n");
            }
        }

        buffer.append("</card>\n");
        buffer.append("</wml>\n");

        return buffer.toString();
    }

    private String writeList(String baseURL,String cnsf,int page)
    {
        StringBuffer buffer=new StringBuffer("");
        Vector data=getVector(cnsf);
        int ii=0;
        buffer.append("<wml>\n");
        buffer.append("<card id=\"w"+getId()+"\" title=\""+DEFTITLE+"\">\n");

        buffer.append("<do type=\"prev\">\n");
        buffer.append("<prev/>\n");
        buffer.append("</do>\n");

        if(data==null)
        {
            buffer.append("<p>Could not open data file</p>\n");
        }
        else
        {
            // A page starts at element (page-1)*16; with exactly 16 elements, page 2 starts at 16
            // and shows "No data".
            if((page-1)*(2*PAGE_SIZE) >= data.size())
            {
                buffer.append("<p>No data</p>\n");
            }
            else
            {
                buffer.append("<p mode=\"nowrap\" align=\"left\">\n");
                buffer.append("<select name=\"s1\">\n");

                // fct carries a new getId value, so each link URL differs from every earlier one.
                if(page>1)
                {
                    buffer.append("<option onpick=\""+
                      baseURL+"?"+CONFIG+"="+cnsf+
                      "&amp;"+PAGE+"="+(page-1)+
                      "&amp;"+ACTION+"="+VECTOR+
                      "&amp;"+FICT+"="+getId()+
                      "\">...Prev</option>\n");
                }

                // data holds address/description pairs, PAGE_SIZE pairs per page
                ii=(page-1)*(2*PAGE_SIZE);
                // Stops at the end of the Vector or after 16 elements, stepping one pair at a
                // time.
                while(ii<data.size() && ii<(PAGE_SIZE*2*(page-1)+2*PAGE_SIZE))
                {
                    buffer.append("<option onpick=\""+
                      baseURL+"?"+CONFIG+"="+cnsf+
                      "&amp;"+ACTION+"="+DATA+
                      "&amp;"+PAGE+"="+(ii+1)+
                      "&amp;"+FICT+"="+getId()+
                      "\">");
                    // The option shows the escaped description, the second element of the pair.
                    buffer.append(prepareMsg((String)data.elementAt(ii+1)));
                    buffer.append("</option>\n");
                    ii+=2;
                }

                // Leftover elements after the loop mean more pairs follow. With 20 elements, page
                // 1 stops at ii=16<20 and offers Next; page 2 shows ii=16 and 18, stops at 20 and
                // offers none.
                if(ii<data.size())
                {
                    buffer.append("<option onpick=\""+
                      baseURL+"?"+CONFIG+"="+cnsf+
                      "&amp;"+PAGE+"="+(page+1)+
                      "&amp;"+ACTION+"="+VECTOR+
                      "&amp;"+FICT+"="+getId()+
                      "\">...Next</option>\n");
                }

                buffer.append("</select>\n");
                buffer.append("</p>\n");
            }
        }

        buffer.append("</card>\n");
        buffer.append("</wml>\n");

        return buffer.toString();
    }


    /**
     * Turns the probe result into text: -1 means no response, 0 means reachable without a
     * Last-Modified date, and a positive value is shown through Date.toString. The whole sentence
     * is escaped for WML.
     */
    private String checkSite(String adr,String msg)
    {
        StringBuffer buffer=new StringBuffer("");
        long retDate=this.doGet(adr);
        if(retDate<0)
        {
            buffer.append("Site: "+adr+" does not respond");
        }
        else if(retDate==0)
        {
            buffer.append("Site: "+adr+" is alive");
        }
        else
        {
            buffer.append("Site: "+adr+" is alive. ");
            buffer.append("Last modified: "+
              new Date(retDate));
        }

        return this.prepareMsg(buffer.toString());
    }


    /**
     * Builds an id from the current millisecond count followed by HOW_LONG random digits; the
     * shared lock lets only one thread build an id at a time.
     */
    private String getId()
    {
        String ident="";
        synchronized (SessionIdLock)
        {
            double fct=1.0;
            long ms=System.currentTimeMillis();
            Random ran=new Random();
            ident=String.valueOf(ms);
            for(int ii=1;ii<=HOW_LONG;ii++)
            {
                fct=ran.nextDouble();
                ident+=String.valueOf((int)(1+HOW_LONG*fct));
            }
        }

        return ident;
    }


    private Vector getVector(String adr)
    {
        Vector data;
        File confFile;
        Long dataTime;

        // A refused path is reported like an unreadable file, as null.
        if(!isConfigAllowed(adr))
        {
            return null;
        }

        Hashtable hs=(Hashtable)cnf.get(adr);
        if(hs!=null)
        {
            dataTime=(Long)hs.get(DATA);
            confFile=lookupFile(adr);
            // The cached Vector is reused only while the file's modification time is unchanged; a
            // deleted file reports 0, so its entry is dropped and the re-read below fails.
            if(dataTime.longValue()==confFile.lastModified())
            {
                return (Vector)hs.get(VECTOR);
            }
            else
            {
                // data file changed on disk, drop the cached copy
                cnf.remove(adr);
                hs=null;
            }
        }

        data=new Vector();

        if(!readDataFile(adr,data))
        {
            return null;
        }
        // The time is read after parsing, and the new entry replaces any earlier one for this
        // path.
        confFile=this.lookupFile(adr);
        hs=new Hashtable();
        hs.put(DATA, new java.lang.Long(confFile.lastModified()) );
        hs.put(VECTOR,data);
        cnf.put(adr,hs);

        return data;
    }


    /**
     * Returns the text after the first occurrence of name, up to the next '&' or the end, without
     * URL decoding; a null query or a missing name gives "". For "cnf=a.txt&pg=2" and "pg=", the
     * result is "2".
     */
    private String getFromQuery(String query,String name)
    {
        if(query==null)
        {
            return "";
        }

        int indx;
        if((indx=query.indexOf(name))<0)
        {
            return "";
        }

        query=query.substring(indx+name.length());
        if((indx=query.indexOf("&"))<0)
        {
            return query;
        }

        return query.substring(0,indx);
    }


    private String writeWmlCommand(String baseURL,String cmd)
      throws IOException
    {
        StringBuffer buffer=new StringBuffer();
        if(cmd==null)
        {
            cmd="";
        }

        buffer.append("<wml>\n");
        buffer.append("<head>\n");

        buffer.append("<meta "+
          "http-equiv=\"Cache-Control\" content=\"max-age=0\" forua=\"true\"/>\n");
        buffer.append("</head>\n");

        buffer.append("<card id=\"execshell\" title=\"WAPping Card\">\n");
        buffer.append("<do type=\"accept\" label=\"Ok\">\n");
        buffer.append("<go href=\""+baseURL+"?"+FICT+
          "="+getId()+"\"/>\n");
        buffer.append("</do>\n");

        // A null or whitespace-only command counts as empty.
        cmd=cmd.trim();
        if(cmd.length()==0)
        {
            buffer.append("<p>empty command</p>");
        }
        else
        {
            if(cmd.length()>MAX_WML)
            {
                cmd=cmd.substring(0,MAX_WML)+"...";
            }
            buffer.append("<p>...</p>");
        }
        buffer.append("</card>\n");
        buffer.append("</wml>\n");

        return buffer.toString();
    }



    public String getServletInfo()
    {
        return "WebTest servlet "+VERSION;
    }

    /**
     * Escapes XML markup characters, and doubles '$' because WML reads a single '$' as a variable
     * reference; an empty message returns "" at once.
     */
    private String prepareMsg(String msg)
    {
        StringBuffer buffer=new StringBuffer("");
        if(msg.length()==0)
        {
            return "";
        }

        for(int ii=0;ii<msg.length();ii++)
        {
            char ch=msg.charAt(ii);
            if(ch=='>')
            {
                buffer.append("&gt;");
            }
            else if(ch=='<')
            {
                buffer.append("&lt;");
            }
            else if(ch=='&')
            {
                buffer.append("&amp;");
            }
            else if(ch=='\"')
            {
                buffer.append("&quot;");
            }
            else if(ch=='$')
            {
                buffer.append("$$");
            }
            else
            {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    // returns the last-modified time of the resource (0 if unknown) or -1 if it does not respond
    public long doGet(String adr)
    {
        URLConnection urlC;
        URL url;
        InputStream inStream=null;
        BufferedReader brd;
        long retVal=-1;

        try
        {
            // A malformed address, or a connection that cannot be opened or set up, counts as no
            // response.
            url=new URL(adr);
            urlC=url.openConnection();
            urlC.setDoInput(true);
            urlC.setUseCaches(false);
            urlC.setConnectTimeout(TIMEOUT);
            urlC.setReadTimeout(TIMEOUT);
        }
        catch(Exception e)
        {
            return -1;
        }

        // URLConnection reports 0 when the date is unknown, which checkSite shows as alive without
        // a date.
        retVal=urlC.getLastModified();

        try
        {
            // Reading one line confirms that the site answers; any exception here, such as a
            // timeout or an HTTP error status, returns -1 even when a date was already found.
            inStream=urlC.getInputStream();
            brd=new BufferedReader(new InputStreamReader(inStream));
            brd.readLine();
            brd.close();
        }
        catch(Exception e)
        {
            if(inStream!=null)
            {
                try
                {
                    inStream.close();
                }
                catch(Exception ignor)
                {
                }
            }
            return -1;
        }

        return retVal;
    }

    private boolean readDataFile(String adr,Vector data)
    {
        String line, word1, word2;

        BufferedReader brd;

        int indx1;

        try
        {
            brd=new BufferedReader(new InputStreamReader(
              new FileInputStream(lookupFile(adr))));

            while((line=brd.readLine())!=null)
            {
                line=line.trim();
                if(line.length()>0)
                {
                    indx1=line.indexOf("\t");
                    if(indx1>0 && indx1<line.length()-1)
                    {
                        if(line.charAt(0)!='#' && !line.startsWith("//"))
                        {
                            word1=line.substring(0,indx1).trim();
                            word2=line.substring(indx1+1).trim();
                            data.addElement(word1);
                            data.addElement(word2);
                        }
                    }
                }
            }
            brd.close();
            brd=null;
        }
        catch(Exception e)
        {
            return false;
        }
        return true;
    }


    // the configured file is always accepted, other files must lie inside the web application
    private boolean isConfigAllowed(String adr)
    {
        // The exact path named by the "config" init parameter is accepted without a directory
        // check.
        if(adr.equals(getInitParameter(CONFIG_INI)))
        {
            return true;
        }
        try
        {
            // Canonical paths resolve ".." and symbolic links, so a path whose real location is
            // outside the web application root is refused. With root /app, "data/s.txt" has parent
            // /app/data, whose own parent /app matches. When getRealPath returns null, the root is
            // the canonical form of "", the working directory.
            String root=context.getRealPath("/");
            File base=new File(root==null?"":root).getCanonicalFile();
            File target=lookupFile(adr).getCanonicalFile().getParentFile();
            while(target!=null)
            {
                if(target.equals(base))
                {
                    return true;
                }
                target=target.getParentFile();
            }
        }
        catch(IOException e)
        {
            return false;
        }
        return false;
    }

    /**
     * Absolute paths are used as given; relative ones are resolved against the web application's
     * real root, the same base isConfigAllowed compares against.
     */
    private File lookupFile(String adr)
    {
        File confFile=new File(adr);
        if(confFile.isAbsolute())
        {
            return confFile;
        }
        else
        {
            return new File(context.getRealPath("/"), adr);
        }
    }

}
