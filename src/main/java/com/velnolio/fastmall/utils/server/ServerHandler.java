/*
 * Sends requests to a JSON gateway over HTTP GET and returns the raw response text. Callers set a
 * class name and a method and add string parameters. getServerResponse wraps these into one JSON
 * object, URL-encodes it onto the gateway address and reads the reply. Parameters live on the
 * instance and persist across calls, and the constructor always seeds a version entry.
 */
package com.velnolio.fastmall.utils.server;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerHandler {
    /**
     * Taken from the fastmall.gateway system property when it is set; the address ends in a query
     * parameter, so the encoded JSON is appended straight after it.
     */
    private String host = System.getProperty("fastmall.gateway", "http://gateway.example/android/gateway.php?json_param=");
    /**
     * URL of the latest request, set before the connection opens, so it is filled even when the
     * read fails afterwards.
     */
    private String calledURL;
    private String className;
    private String method;
    /**
     * Accumulates across calls; putting an existing key replaces its value.
     */
    private JSONObject params = new JSONObject();

    public ServerHandler()
    {
        this.addParam("version", "1.0.4");
    }

    public void setClassName(String className){
        this.className = className;
    }

    public String getClassName(){
        return this.className;
    }

    public void setMethod(String method){
        this.method = method;
    }

    public String getMethod(){
        return this.method;
    }

    /**
     * A JSONException from put is ignored, so a rejected entry is simply not added.
     */
    public void addParam(String key, String value){
        try {
            this.params.put(key, value);
        } catch (JSONException e) {

        }
    }

    public JSONObject getParams(){
        return this.params;
    }


    public String getServerResponse() {
        String response = null;

        try {
                // Request shape is {"class": ..., "method": ..., "params": {...}}; a null class or
                // method leaves that key out, because JSONObject.put with a null value removes the
                // key.
                JSONObject jObject = new JSONObject();
                jObject.put("class", this.getClassName());
                jObject.put("method", this.getMethod());
                jObject.put("params", this.params);

                this.calledURL = this.host.concat(URLEncoder.encode(jObject.toString(), "UTF-8"));
                URL url = new URL(this.calledURL);

                InputStream is = url.openStream();
                StringBuilder sb = new StringBuilder();

                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(is, "UTF-8"));
                    String line = null;
                    // Lines are joined with no separator, so line breaks in the body are dropped.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    is.close();
                }

                response = sb.toString();

        }catch (Exception e){
            Log.e("SERVER_HANDLER",e.getMessage());
        }
        return response;
    }

    public String getCalledURL(){
        return this.calledURL;
    }


    /**
     * Unlike getServerResponse, keeps a newline after every line, uses the platform default
     * charset and closes the stream itself; on a read error it returns what was read so far.
     */
    public static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
