/*
 * Asks the gateway for the version string of the mall list or of one mall's data. Each method sets
 * the class and method on the inherited handler, sends the request and reads the "version" field
 * of the JSON reply.
 */
package com.velnolio.fastmall.utils.server;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionServerHandler extends ServerHandler{

    public VersionServerHandler(){

    }

    /**
     * Returns null when the request fails or the reply has no version field; JSON errors are
     * logged at SEVERE level.
     */
    public String getMallListVersion() {
        String version = null;

            this.setClassName("Malls");
            this.setMethod("getMallsListVersion");


            String response = this.getServerResponse();

        if( response != null){

            JSONObject json = null;
            try {
                json = new JSONObject(response);
                version = json.getString("version");
            } catch (JSONException ex) {
                Logger.getLogger(VersionServerHandler.class.getName()).log(Level.SEVERE, null, ex);

            }
        }

        return version;
    }

    public String getMallVersion(String mallId) {
        String version = null;

            this.setClassName("Malls");
            this.setMethod("getMallInformationVersion");

            // mallId stays in the inherited params, so later calls on this same instance still
            // send it.
            this.addParam("mallId", mallId);

            String response = this.getServerResponse();
            if( response != null){
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    // As in getMallListVersion, a missing field throws JSONException, which is
                    // logged and leaves version null.
                    version = json.getString("version");
                } catch (JSONException ex) {
                    Logger.getLogger(VersionServerHandler.class.getName()).log(Level.SEVERE, null, ex);

                }
            }

        return version;
    }
}
