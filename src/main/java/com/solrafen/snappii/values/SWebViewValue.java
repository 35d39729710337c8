package com.solrafen.snappii.values;

/**
 * What a web view shows: a page given as HTML or a URL to open.
 */
public class SWebViewValue extends SValue {

    private static final long serialVersionUID = 1L;

    private String html;
    private String url;

    public SWebViewValue() {
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
        setEmpty(isBlank(html) && isBlank(url));
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        setEmpty(isBlank(html) && isBlank(url));
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

}
