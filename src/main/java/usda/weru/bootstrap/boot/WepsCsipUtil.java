/*
 * Static helpers that probe an HTTP service with HEAD requests, wait until it answers, and post a
 * directory configuration to it. clientCheckConnect repeats ping in 500 ms slices until the
 * service answers or the time budget is spent. configureService uses that wait before sending its
 * JSON through WepsCsipClient. The two URL helpers split a string at its first "://".
 */
package usda.weru.bootstrap.boot;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import usda.weru.util.About;

public class WepsCsipUtil {
        
    /**
     * Milliseconds given to each probe, and also the pacing of the retry loop.
     */
    private static final int timeOutChunk = 500;    
    
    /**
     * Returns true as soon as one ping succeeds; a timeout of zero or less returns false without
     * probing, and an interrupt ends the wait with the current result.
     */
    public static boolean clientCheckConnect(String endPoint, long timeout) 
    {
        boolean ret = false;
        while (timeout > 0) {
            long start = System.currentTimeMillis();
            if (ping(endPoint,timeOutChunk) > -1) {
                ret = true;
                break;
            }
            long end = System.currentTimeMillis();
                
            // The unused part of the 500 ms slice; example: a ping that fails after 120 ms leads
            // to a 380 ms sleep, so each attempt takes about one slice.
            long time = timeOutChunk - (end - start);
            try {
                Thread.sleep((time > 0) ? time : 0);
            } catch (InterruptedException ex) {
                System.err.println("Interrupt found in clientCheckConnect, exiting ...");
                Logger.getLogger(WepsCsipUtil.class.getName()).log(Level.INFO, null, ex);
                break;
            }
            // Charges a full slice normally, or the real elapsed time when the ping overran;
            // example: a 700 ms ping gives time = -200, no sleep, and 700 subtracted, so a 60000
            // budget allows at most 120 attempts.
            timeout -= time < 0 ? end - start : timeOutChunk;
        }
        return ret;
    }    
    
    // strips a /d/ or /m/ path from the endpoint and sends the local directory configuration to the service's /c/conf
    public static boolean configureService(String endPoint)
    {
        boolean ret = false;
        WepsCsipClient wepsClient = new WepsCsipClient();
        
        // cut the endpoint back to the service base
        int p = endPoint.indexOf("/d/");
        if (p == -1)
            p = endPoint.indexOf("/m/");
        if (p > 0) 
            endPoint = endPoint.substring(0, p);
        
        // Waits up to 60 seconds for the base URL to answer HEAD with 2xx or 3xx before posting.
        if (WepsCsipUtil.clientCheckConnect(endPoint, 60000)) {
            try {      
                // CSIP service configure string
                String dirName = About.getUserHome() + "/.weps/.csipTmp";
                
                JSONObject serviceConfigParms = new JSONObject();
                serviceConfigParms.put("csip.dir", dirName);
                serviceConfigParms.put("csip.bin.dir", dirName + "/bin");
                serviceConfigParms.put("csip.work.dir", dirName + "/work");
                serviceConfigParms.put("csip.results.dir", dirName + "/results");
                serviceConfigParms.put("csip.cache.dir", dirName + "/cache");
                serviceConfigParms.put("csip.data.dir", dirName + "/data");
                
                // The reply is parsed but not used; true means only that the POST and the parse
                // threw nothing.
                wepsClient.doPOSTJson(endPoint + "/c/conf", serviceConfigParms);
                ret = true;
                
            } catch (IOException | JSONException ex) {
                // Any I/O or JSON failure is logged and the method returns false.
                Logger.getLogger(WepsCsipUtil.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return ret;
    }
   
    public static String getUrlProtocol(String url) {
        return url.substring(0, url.indexOf("://"));
    }
    
    public static String stripUrlProtocol(String url) {
        return url.substring(url.indexOf("://"));
    }
    
    /**
     * Returns the response time in milliseconds for a 2xx or 3xx reply, or -1 for any other status
     * or any exception, including a malformed URL; 0 is a valid success, so callers test > -1.
     */
    public static long ping(String url, int timeout) {
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          connection.setConnectTimeout(timeout);
          // The limit applies to connecting and to reading separately, so one probe can take about
          // twice the given value.
          connection.setReadTimeout(timeout);
          // HEAD asks only for status and headers, with no response body.
          connection.setRequestMethod("HEAD");
          
          long start = System.currentTimeMillis();
          int responseCode = connection.getResponseCode();
          long end = System.currentTimeMillis();
          return (200 <= responseCode && responseCode <= 399) ? end - start : -1;
        } catch (Exception ex) {
          return -1;
        }
    }   
    
}
