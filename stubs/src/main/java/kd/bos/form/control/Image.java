// Stand-in for the host platform's Image control: shows a picture by address.
package kd.bos.form.control;

public class Image extends Control {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String describe() {
        return url == null ? null : "url=" + url;
    }
}
