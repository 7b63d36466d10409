// Stand-in for the host platform's UrlService: the web address of this installation.
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return "http://localhost:8080/ierp";
    }
}
