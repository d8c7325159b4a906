package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.io.Serializable;

/**
 * A token string together with its expiration date.
 */
public class Token implements Serializable {

    /** Serial UID. */
    private static final long serialVersionUID = 1L;

    public static final String TOKEN = "";
    public static final String EXPIRATION_DATE = "";
    
    private String tokenString = null;
    private String expirationDate = null;

    /**
     * Constructs a <code>Token</code> from the input parameters.
     *
     * @param tokenStr    A string representation of the token.
     * @param expDate     The expiration date of the token.
     */
    public Token(String tokenStr, String expDate) {
    	Args.checkForNull(tokenStr);
        this.tokenString = tokenStr;
        expirationDate = expDate;
    }

    /**
     * Returns the token string.
     *
     * @return A string representation of the token.
     */
    public String getTokenString() {
        return tokenString;
    }

    /**
     * Returns the expiration date.
     *
     * @return A string representing the expiration date.
     */
    public String getExpirationDate() {
        return expirationDate;
    }

    /**
     * Returns a <code>JSONObject</code> representation of a <code>Token</code>.
     *
     * @return A JSONObject object.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        result.put(TOKEN, tokenString);
        result.put(EXPIRATION_DATE, expirationDate);
        return result;
    }

    /**
     * Creates a <code>Token</code> from a JSON string.
     *
     * @param jsonString The JSON string to parse.
     * @return A new <code>Token</code> object.
     */
    public static Token fromJSONString(String jsonString) {
        JSONObject obj = new JSONObject(jsonString);
        return new Token(obj.getString(TOKEN), obj.getString(EXPIRATION_DATE));
    }
}
