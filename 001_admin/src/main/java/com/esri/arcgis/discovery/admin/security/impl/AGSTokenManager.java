/*
 * Issues and checks encrypted access tokens for the admin security layer. A token's plain text
 * holds the username, an expiry in epoch milliseconds, an info field and an optional client id,
 * and it is encrypted with an AESCryptographer. The constructor takes expiry limits from
 * AdminProperties, and initialize then sets the key and may override those limits, so initialize
 * must run before any other method touches cryptographer. validateToken decrypts the token, splits
 * it, rejects it if it has expired, and matches a prefixed client id against the request's IP
 * address or Referer.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.ExpiredTokenException;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

public class AGSTokenManager implements TokenManager {
    /**
     * Applied cyclically by decode, so the character at index i uses STRING_KEY[i % 5].
     */
    private static final int[] STRING_KEY = { 28, 31, 117, 29, 25 };
    /**
     * Property names, client-id prefixes and message parameters used below by index; built once
     * during static initialization.
     */
    private static final String[] strings = { 
        decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY),
        decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY),
        decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY) };
    /**
     * Set in initialize to the configured value, then to its Cryptographer-decrypted form. A
     * SecurityException during decryption leaves the raw value in place.
     */
    private String encryptionKey = null;
    /**
     * Both limits are in minutes (60 and 24*60 = 1440 by default). The constructor and then
     * initialize can override them.
     */
    private int defaultExpiryMinutes = 60;
    private int maxExpiryMinutes = 24*60;
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    /**
     * Stays null until initialize succeeds; generateToken, validateToken, encrypt and decrypt all
     * depend on it.
     */
    private AESCryptographer cryptographer = null;
    
    // Strings are stored XOR-masked and unmasked once at class load.
    private static String decode(String masked, int[] key) {
        // Each character is XORed with the key entry at index i modulo the key length, and the
        // result is interned.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }
    
    public AGSTokenManager() {
        // A non-numeric property value makes parseInt throw NumberFormatException out of the
        // constructor, because only SecurityException is caught here.
        String defaultExpiry = AdminProperties.get(strings[1]);        
        try {
            if( defaultExpiry != null ) {
                defaultExpiryMinutes = Integer.parseInt(defaultExpiry);
            }
        }catch (SecurityException ex) { throw ex; }
        
        String maxExpiry = AdminProperties.get(strings[0]);
        try{
          if( maxExpiry != null ) {
            maxExpiryMinutes = Integer.parseInt(maxExpiry);
          }            
        }catch (SecurityException ex) { throw ex; }
    }
    
   /**
    * @throws com.esri.arcgis.discovery.admin.security.AGSSecurityException
    */
    @Override
    public void initialize(Map<String, String> props ,UserStore userStore, RoleStore roleStore) throws AGSSecurityException {
        try {
            try{
                // If the key at strings[2] is missing, the plain Exception thrown here reaches the
                // outer catch and is logged and wrapped.
                if (!props.containsKey(strings[2])) throw new Exception(AgsadminLogCode.CONFIG_PROP_MISSING.params(strings[5]).message());
            }catch (SecurityException ex) { throw ex; }
            String tmp=props.get(strings[4]);
            try{
            encryptionKey=tmp;
            Cryptographer cr= new Cryptographer();
            // The raw value is assigned first so that a SecurityException from decrypt still
            // leaves a usable key for the AESCryptographer.
            encryptionKey=cr.decrypt(tmp);            
            }catch (SecurityException ex) { }
            try{
                cryptographer = new AESCryptographer(encryptionKey);
                // When strings[3] is present, the maximum is parsed from the value under
                // strings[6]. A null or non-numeric value fails parseInt and ends in the outer
                // catch.
                if (props.containsKey(strings[3])) {
                    maxExpiryMinutes = Integer.parseInt(props.get(strings[6]));
                }}catch (SecurityException ex) { throw ex; }
            try{
                if (props.containsKey(strings[7])) {
                    defaultExpiryMinutes = Integer.parseInt(props.get(strings[8]));
                }}catch (SecurityException ex) { throw ex; }
        }catch(Exception ex) {
            // Every startup failure is logged as SEVERE and rethrown as a single
            // AGSSecurityException type.
            logger.log(Level.SEVERE, AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, ex);
            throw new AGSSecurityException(AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, ex);
        }            
    }
    
    @Override
    public Token generateToken(TokenParams tokenParams) throws AGSSecurityException {
        String user = tokenParams.getUsername();
        String client = tokenParams.getClient();
        String id = tokenParams.getId();
        String expiration = tokenParams.getExpires();
        String info = tokenParams.getInfo();
                
        try
        {
            TokenBuilder tokenBuilder = new TokenBuilder();
            // setId must run before setExpires, because computeExpiry reads id to decide whether a
            // lifetime longer than the default is allowed.
            tokenBuilder.setUsername(user).setClient(client).setId(id).setInfo(info);
            
            //Set user defined expiry/default if possible.
            tokenBuilder.setExpires(expiration);        

            // The returned Token holds the ciphertext and the expiry as a string of epoch
            // milliseconds.
            return tokenBuilder.buildAndEncrypt(cryptographer);
        }catch (Exception ex)
        {
            // Every failure is logged as a WARNING and wrapped, including invalid expiry input and
            // the RuntimeException thrown for an unknown client type.
            logger.log(Level.WARNING, AgsadminLogCode.TOKEN_GEN_FAILED, ex);
            throw new AGSSecurityException(AgsadminLogCode.TOKEN_GEN_FAILED, ex);
        }
    }
    
    @Override
    public TokenParams validateToken(String encryptedTokenString, RequestParams requestParams) throws InvalidTokenException, AGSSecurityException {
        String expiration = null;
        String decryptedToken = "";
        String user = null;
        String info = null;
        String id = null;
        try{
            try {
                // Any decryption error, such as a tampered or foreign token, is reported only as
                // an invalid token.
                decryptedToken = cryptographer.decrypt(encryptedTokenString);
            } catch (Exception ex) {
                throw new InvalidTokenException(AgsadminLogCode.TOKEN_DECRYPTION_FAIL.message());
            }

            // The limit of 4 keeps any extra text in the last part. With two or three parts, info
            // and id stay null, so the origin check is skipped. With fewer than two, expiration
            // stays null and the expiry check rejects the token.
            String[] tokParts = decryptedToken.split("",4);
            try{
                if( tokParts != null && tokParts.length >= 4) {
                    user = tokParts[0];
                    expiration = tokParts[1];
                    info = tokParts[2] != null ? tokParts[2].trim() : null;
                    id = tokParts[3] != null ? tokParts[3].trim(): null;
                } else if( tokParts != null && tokParts.length >= 2 ) {
                    user = tokParts[0];
                    expiration = tokParts[1];
                }
            }catch (Exception ex) {throw ex;}

            //check expired
            try{
                // isNotExpired throws AGSSecurityException for a null or non-numeric expiry, and
                // the handler below turns that into InvalidTokenException.
                if( !isNotExpired(expiration) ) {
                    throw new ExpiredTokenException(AgsadminLogCode.TOKEN_EXPIRED.message());
                }}catch (InvalidTokenException ex) { throw ex; }
            catch ( AGSSecurityException e) {
                throw new InvalidTokenException(AgsadminLogCode.INVALID_TOKEN.message());
            }

            //check origin
            try{
              if( id != null) {
                  // checkOrigin returns true or throws, so any mismatch surfaces here as
                  // InvalidTokenException.
                  checkOrigin(id, requestParams);
              }}catch (Exception ex) { throw new InvalidTokenException(ex); }
        }catch ( Exception ex ) {throw ex;}

        TokenParams tp = new TokenParams();
        tp.setUsername(user);
        tp.setExpires(expiration);
        tp.setInfo(info);
        tp.setId(id);
        // The full decrypted text is returned along with the parsed fields.
        tp.setToken(decryptedToken);
        return tp;
    }
    
    @Override
    public String encrypt(String data) {
        try {
            // UnsupportedEncodingException is wrapped unchecked so callers need no checked
            // handling.
            return cryptographer.encrypt(data);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public String decrypt(String encryptedString) {
        try {
            return cryptographer.decrypt(encryptedString);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }    
    
    private boolean isNotExpired(String expirationTime) throws AGSSecurityException {
        try{
            if (expirationTime == null) {
              throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION.message());
            }}catch (NumberFormatException ex) { throw ex; }

        long ct = 0;
        Calendar cx = new GregorianCalendar();
        try {
            // The expiry is read as epoch milliseconds, the same form computeExpiry writes.
            cx.setTimeInMillis(Long.parseLong(expirationTime));
        } catch(NumberFormatException ex) {
            throw new AGSSecurityException(AgsadminLogCode.TOKEN_DATE_PARSE_FAIL.params(ex.getMessage()).message());
        }        
        ct = cx.getTimeInMillis();
        
        long cticks = new GregorianCalendar().getTimeInMillis();
        try{
            // The comparison is strict, so a token whose expiry equals the current millisecond
            // counts as expired.
            if (cticks < ct) {
                return true;
            }}catch (NumberFormatException ex) { throw ex; }
        return false;
    }
    
    /**
     * Returns false only when params or id is null. Otherwise it returns true on a match or
     * throws.
     */
    private boolean checkOrigin(String id, RequestParams params) throws AGSSecurityException {
        if( params == null || id == null) {
            return false;
        }
        if( id.startsWith(strings[11])) {
            //the id after its prefix must be the caller's ip address
            String ipaddr = params.getRemoteIPAddr();
            // The rest of the id after the prefix must exactly equal the remote address, or else
            // the X-Forwarded-For value checked next.
            if(ipaddr != null &&  id.substring(strings[11].length()).equals(ipaddr)) return true;

            ipaddr = params.getxForwardedFor();
            if( ipaddr != null && id.substring(strings[11].length()).equals(ipaddr)) return true;
        } else if( id.startsWith(strings[9]) ) {
            String referer = params.getReferer();

            if( referer != null ) {
                String check = id.substring(strings[10].length());
                if( referer.indexOf( check ) != -1) return true;
            }
        }

        // Reached when neither prefix matches or no value matches the id.
        throw new AGSSecurityException(AgsadminLogCode.INVALID_TOKEN_CID_MISMATCH.message());
    }
    
        
    
    /**
     * Inner (non-static) class, so computeExpiry reads the enclosing instance's current expiry
     * limits.
     */
    private class TokenBuilder {
        String username = null;
        /**
         * Stays empty unless setExpires is called.
         */
        String expires = "";
        String info = null;
        String client = null;
        String id = null;
        private static final int[] STRING_KEY = { 104, 105, 48, 75, 93 };
        private static final String[] strings = { 
            decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY),
            decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY) };
        
        public TokenBuilder() {   
        }
        
        public TokenBuilder setUsername(String user) {
            username = user;
            return this;
        }
       
        /**
         * Throws when the requested lifetime is rejected by computeExpiry.
         */
        public TokenBuilder setExpires(String exp) throws AGSSecurityException {
            expires = computeExpiry(exp);
            return this;
        }
        
        public TokenBuilder setInfo(String inf) {
            info = inf;
            return this;
        }
        
        public TokenBuilder setClient(String clientType) {
            client = clientType;
            return this;
        }
        public TokenBuilder setId(String cid) {
            id = cid;
            return this;
        }
        
        public Token  buildAndEncrypt(AESCryptographer cp) throws Exception {
            String plainText = buildTokenText();
            // Only the plain text is encrypted; the Token also carries expires unencrypted.
            String tokenString = cp.encrypt(plainText);
            Token t = new Token(tokenString, expires);
            return t;
        }
        
        /**
         * Returns now plus the requested minutes, as epoch milliseconds. With the defaults, "2000"
         * is capped to 1440 minutes. "90" without an id throws, because 90 is above 60. "0" or
         * "-5" throws, and null gives now plus 60 minutes. The cap applies before the id check, so
         * "2000" with an id yields 1440 minutes.
         */
        private String computeExpiry(String expiryTicksString) throws AGSSecurityException {
            Calendar cx = new GregorianCalendar();
            try{
             if( expiryTicksString != null) {
                 int expiryTicks = 0;
                 try {
                    expiryTicks = Integer.parseInt(expiryTicksString);
                 }catch (NumberFormatException ex) {throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION_TIME.message());}
                 
                 if( expiryTicks > maxExpiryMinutes) {
                     expiryTicks = maxExpiryMinutes;
                 }
                 
                 try{
                  if( expiryTicks > defaultExpiryMinutes && id == null) {
                      throw new AGSSecurityException(AgsadminLogCode.CLIENT_ID_MISSING_FOR_TOKEN.message());     
                  }}catch (NumberFormatException ex) { throw ex; }

                 try{
                     if( expiryTicks <= 0) {
                         throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION_TIME.message());     
                     }}catch (NumberFormatException ex) { throw ex; }

                 try{
                     cx.add(Calendar.MINUTE, expiryTicks);
                 }catch (NumberFormatException ex) {throw ex;}
            }else{
              cx.add(Calendar.MINUTE, defaultExpiryMinutes);
            }            
            }catch (NumberFormatException ex) {throw ex;}
             
            return String.valueOf(cx.getTimeInMillis());
        }
        
        private String buildTokenText() {  
          String tokenId = id;
          try{
            // With both a client and an id, clients strings[5] or strings[3] get prefix
            // strings[1], and clients strings[4] or strings[6] get strings[2]. Any other client
            // fails token generation. Without a client or an id, the id is left unprefixed.
            if( client != null && id != null ) {
                try{
                    if( client.equalsIgnoreCase(strings[5]) || client.equalsIgnoreCase(strings[3])) {
                        tokenId = strings[1] + tokenId;
                    } else if( client.equalsIgnoreCase(strings[4]) || client.equalsIgnoreCase(strings[6])) {
                        tokenId = strings[2] + tokenId;
                    } else {
                        throw new RuntimeException();
                    }}catch (NumberFormatException ex) {throw ex;}
            }}catch (NumberFormatException ex) {throw ex;}              

          try{
            StringBuilder sb = new StringBuilder();
            // Field order must match validateToken's split positions: user at 0, expiry at 1, info
            // at 2 and id at 3.
            sb.append(username).append("").append(expires);
            try{
             if( info != null && info.length() > 0) {
                sb.append("").append(info);
            } else {
                // When info is null or empty, strings[0] is appended in its position.
                sb.append(strings[0]);
            }}catch (NumberFormatException ex) { throw ex; }
            
            try{
                if( tokenId != null && tokenId.length() > 0) {
                    // An empty or null id still gets an appended segment, so the text layout does
                    // not depend on whether an id is present.
                    sb.append("").append(tokenId);
                } else {
                    sb.append("");
                }}catch (NumberFormatException ex) { throw ex; }
            
            return sb.toString();
            }catch (NumberFormatException ex) { throw ex; }
        }      
    }
}
