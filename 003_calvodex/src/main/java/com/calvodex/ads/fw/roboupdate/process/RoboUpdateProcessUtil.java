/*
 * Provides a console writer bound straight to the standard output descriptor, plus conversions
 * between Properties and text.
 */
package com.calvodex.ads.fw.roboupdate.process;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

public class RoboUpdateProcessUtil
{
    public static PrintStream out = null;
    
    static
    {
        // Bound to FileDescriptor.out, not System.out, so later System.setOut calls do not
        // redirect it; autoflush empties the 128-byte buffer on each println.
        FileOutputStream fdOut = new FileOutputStream(FileDescriptor.out);
        out =new PrintStream(new BufferedOutputStream(fdOut, 128), true);
    }   
    
    public static void printMessage(String msg)
    {
        out.println(msg);
    }
    
    public static Properties convertStringToProperties(String str)
    {
        Properties prop = new Properties();
        try
        {
            // Parses key=value lines; e.g. a=1 and b=2 on separate lines yield two keys. On a read
            // error the partly filled object is returned.
            prop.load(new StringReader(str));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return prop;
    }
    
    public static String convertPropertiesToString(Properties prop)
    {
        String str = null;
        try
        {
            StringWriter writer = new StringWriter();
            // list writes a header line and shortens values longer than 40 characters, so the
            // result is for display and may not load back into the same properties.
            prop.list(new PrintWriter(writer));
            str = writer.getBuffer().toString();    
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return str;
    }
    
}
