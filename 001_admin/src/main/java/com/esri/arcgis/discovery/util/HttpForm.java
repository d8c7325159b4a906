/*
 * Posts a form to the URL and returns the response body as UTF-8 text. When the status is 400 or
 * above, the body comes from the error stream, so error text is returned.
 */
package com.esri.arcgis.discovery.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts HTML forms with the JDK's own HTTP connection.
 */
public class HttpForm {

    /**
     * Posts the form, URL-encoded, its null values left out, and returns the answer's text, an error answer's too.
     */
    public static String post(String url, Map<String, String> form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            if (entry.getValue() == null)
                continue;
            // The '&' goes only between written pairs, so {a=1, b=null, c=x y} gives "a=1&c=x+y".
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is written and the stream closed before the response code is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // The error stream can be null when the server sent no body, so the result is then "".
            if (in != null)
                in.transferTo(content);
        }
        return content.toString(StandardCharsets.UTF_8);
    }
}
