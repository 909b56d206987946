/*
 * Stand-in for the elvano Android framework's RequestParams (outside code that can't be had):
 * query parameters, written by toString() as "?k=v&..." URL-encoded, to append to a URL.
 */
package com.elvano.android.framework.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RequestParams {
    private final StringBuilder query = new StringBuilder();

    public void addQueryStringParameter(String name, String value) {
        query.append(query.length() == 0 ? '?' : '&').append(encode(name)).append('=').append(encode(value));
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return query.toString();
    }
}
