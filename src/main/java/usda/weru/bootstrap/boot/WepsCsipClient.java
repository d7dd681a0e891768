/*
 * Sends JSON requests to HTTP services and parses the JSON replies, building on the csip Client
 * base class. Each instance builds its own HttpClient, but all instances draw connections from one
 * static pooling manager. The pool limits set in init therefore apply process-wide, and each
 * constructor sets them again. The constructor must run init before doPOSTJson is used, because
 * init also stores the logger that doPOSTJson writes to.
 */
package usda.weru.bootstrap.boot;

import csip.Client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/////////////////////////////////////////////////////
// WepsCsipClient
//   Client extension that POSTs JSON through a shared connection pool
//////////////////////////////////////////////////////
public class WepsCsipClient extends Client {
    private Logger log;
    
    /**
     * Static, so every instance shares one pool; with the limits set in init, at most 250
     * connections are open across all hosts at once.
     */
    private static final PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
    private final CloseableHttpClient httpClient;
    /**
     * Seconds; init multiplies this by 1000, giving 86,400,000 ms, which still fits in an int.
     */
    static final int DEF_TIMEOUT = 24*3600;   // 24 hrs in sec for long runs
    
    public WepsCsipClient(Logger log) { 
        super(log);
        // With parent handlers off, records reach only handlers attached to this logger itself;
        // the anonymous logger from the no-argument constructor has none, so its records are
        // written nowhere.
        log.setUseParentHandlers(false);
        RequestConfig reqConfig = init(DEF_TIMEOUT, log);
        // The client is bound to the shared manager, so connections released after a request go
        // back to that common pool.
        this.httpClient = HttpClientBuilder.create().setDefaultRequestConfig(reqConfig).setConnectionManager(cm).build();
        
    }
    public WepsCsipClient() {
        this(Logger.getAnonymousLogger());
    }

    // POSTs the JSON request through the shared connection pool and returns the parsed JSON response
    public JSONObject doPOSTJson(String uri, JSONObject req) throws IOException, JSONException {

        HttpPost post = new HttpPost(uri);
        post.addHeader("Content-Type", "application/json");

        // Encodes the body explicitly as UTF-8 instead of the entity's default charset.
        StringEntity entity = new StringEntity(req.toString(), "UTF-8");
        entity.setContentType("application/json");
        // The guard skips building the log string, which serializes the whole request again, when
        // INFO is off.
        if (log.isLoggable(Level.INFO)) {
            log.info("attaching : "+req.toString());
        }

        post.setEntity(entity);

        if (log.isLoggable(Level.INFO)) {
            log.info("POSTJson : "+uri);
        }

        String response;
        // use try with resources Java 1.7 or later
        try (CloseableHttpResponse httpResponse = httpClient.execute(post)) {
            InputStream responseStream = httpResponse.getEntity().getContent();
            // The whole body is read into memory before the response is closed, decoded with the
            // platform default charset rather than the UTF-8 used for the request.
            response = IOUtils.toString(responseStream);
            if (log.isLoggable(Level.INFO)) {
                log.info("response: "+response);
                // Because cm is shared, these counts include connections used by other instances.
                PoolStats ps = cm.getTotalStats();
                log.info("http-client-connections pool [avail="+ps.getAvailable()+" leased="+ps.getLeased()+" pending="+ps.getPending()+"] ");
            }

        }finally {                
            // Runs even when execute or reading fails, returning the connection to the shared pool
            // so failed calls do not use up the route and total limits.
            post.releaseConnection();
        }

        // Parsing happens after the connection is released; a body that is not a JSON object
        // raises JSONException to the caller.
        return new JSONObject(response);
    }
    
    private RequestConfig init(int timeout, Logger log) {
        // Sets the field that doPOSTJson logs through; the constructor calls init right after
        // super, so it is set before any request.
        this.log = log;
        
        // make entries for all endpoints, including localhost
        cm.setMaxTotal(250);
        // Default cap per host route; localhost on port 80 gets 150 below, and all routes together
        // stay within the total of 250.
        cm.setDefaultMaxPerRoute(100);
        HttpHost localhost = new HttpHost("localhost", 80);
        // The route key is host, port and scheme, so localhost on any other port uses the default
        // cap of 100.
        cm.setMaxPerRoute(new HttpRoute(localhost), 150);        
                
        // The same millisecond value bounds connecting, waiting for a pooled connection and each
        // socket read, so one call can block up to 24 hours at each stage.
        RequestConfig reqConfig = 
            RequestConfig.custom()
            .setConnectTimeout(timeout*1000)
            .setConnectionRequestTimeout(timeout*1000)
            .setSocketTimeout(timeout*1000)
            .setCookieSpec(CookieSpecs.BEST_MATCH)
            .setExpectContinueEnabled(true)
            .setStaleConnectionCheckEnabled(true)
            .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.NTLM, AuthSchemes.DIGEST))
            .setProxyPreferredAuthSchemes(Arrays.asList(AuthSchemes.BASIC))
            .build();
        return reqConfig;
    }
    
}
