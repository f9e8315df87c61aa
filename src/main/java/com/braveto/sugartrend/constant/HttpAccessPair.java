package com.braveto.sugartrend.constant;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * One request for HttpPostAsyncTask: the URL, the form pairs of a POST and the bearer token that
 * was stored when the request was made.
 */
public class HttpAccessPair {

    private String url;
    private List<NameValuePair> pairList;
    private String bearerToken;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<NameValuePair> getPairList() {
        return pairList;
    }

    public void setPairList(List<NameValuePair> pairList) {
        this.pairList = pairList;
    }

    public void setBearerToken(String bearerToken) {
        this.bearerToken = bearerToken;
    }
}
