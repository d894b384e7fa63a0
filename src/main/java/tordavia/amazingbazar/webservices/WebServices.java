/*
 * BASE_URL is read once, when the class is first loaded, so any later change to the property is
 * ignored.
 */
package tordavia.amazingbazar.webservices;

/** The web services' URLs, on a base URL that the system property webservices.base can change. */
public class WebServices {
    public static final String BASE_URL = System.getProperty("webservices.base", "http://localhost:8080/");
    public static final String LIKEWISHLIST = BASE_URL + "likewishlist";
}
