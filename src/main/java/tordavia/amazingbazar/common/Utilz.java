/*
 * Sends a blocking form POST and returns the reply as text; it must run off the main thread.
 */
package tordavia.amazingbazar.common;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Utilz {
    /** Posts the pairs form-encoded to url and returns the reply's body; throws when the post fails. */
    public static String executeHttpPost(String url, ArrayList<NameValuePair> nameValuePairs) throws IOException {
        HttpPost post = new HttpPost(url);
        // Both the form body and the decoding of the reply use UTF-8, so non-ASCII values
        // round-trip unchanged.
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        // A new client is built for every call, and the status code is never checked, so an error
        // page comes back as an ordinary body.
        return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity(), "UTF-8");
    }
}
