// Stand-in for the host platform's PrintServiceHelper: print services; the PDF renderer is not rebuilt, only its address.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.url.UrlService;

public class PrintServiceHelper {
    /** The address the preview page would load: it names the page, form, template and primary keys. */
    public static String createPdfUrl(String pageId, String formId, String templateId, Object[] pkIds) {
        String pks = Arrays.stream(pkIds).map(String::valueOf).collect(Collectors.joining(","));
        return UrlService.getDomainContextUrl() + "/print/pdf?pageId=" + pageId + "&formId=" + formId
                + "&template=" + templateId + "&pks=" + pks;
    }
}
