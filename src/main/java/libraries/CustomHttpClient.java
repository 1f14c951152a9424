package libraries;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends requests to the web service and returns the body of its answer. Any failure, an unknown
 * host or a broken connection among them, is thrown to the caller.
 */
public class CustomHttpClient {

  public static String executeHttpGet(String url) throws Exception {
    return execute(new HttpGet(url));
  }

  // the parameters are sent as a url-encoded form
  public static String executeHttpPost(String url, ArrayList<NameValuePair> postParameters) throws Exception {
    HttpPost request = new HttpPost(url);
    request.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
    return execute(request);
  }

  private static String execute(HttpUriRequest request) throws Exception {
    HttpClient client = new DefaultHttpClient();
    try{
      HttpResponse response = client.execute(request);
      return EntityUtils.toString(response.getEntity(), "UTF-8");
    }finally{
      client.getConnectionManager().shutdown();
    }
  }

}
