/*
 * Stand-in for the CSIP client library's csip.Client, which no package registry serves. Only the
 * members this project calls are here, working over Apache HttpClient.
 */
package csip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/** A client of CSIP services: GETs and POSTs JSON. */
public class Client {

    protected final Logger logger;
    private final CloseableHttpClient http = HttpClients.createDefault();

    public Client() {
        this(Logger.getLogger(Client.class.getName()));
    }

    public Client(Logger log) {
        this.logger = log;
    }

    /** The body of a GET of the url. */
    public String doGET(String url) throws IOException {
        try (CloseableHttpResponse response = execute(new HttpGet(url))) {
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }

    /** Saves the body of a GET of the url to the file, making its folder. */
    public void doGET(String url, File file) throws IOException {
        try (CloseableHttpResponse response = execute(new HttpGet(url))) {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (OutputStream out = new FileOutputStream(file)) {
                response.getEntity().writeTo(out);
            }
        }
    }

    /** POSTs the JSON request and gives the JSON answer; no attachments are sent. */
    public JSONObject doPOST(String url, JSONObject req, File[] files) throws IOException, JSONException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(req.toString(), ContentType.APPLICATION_JSON));
        try (CloseableHttpResponse response = execute(post)) {
            return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
        }
    }

    private CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
        logger.fine(request.getMethod() + " " + request.getURI());
        CloseableHttpResponse response = http.execute(request);
        int status = response.getStatusLine().getStatusCode();
        if (status < 200 || status > 299) {
            response.close();
            throw new IOException(request.getMethod() + " " + request.getURI() + " failed: " + response.getStatusLine());
        }
        return response;
    }
}
