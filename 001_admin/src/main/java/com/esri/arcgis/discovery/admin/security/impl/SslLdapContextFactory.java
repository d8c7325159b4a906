/*
 * Creates LDAP contexts for SSL connections on demand: each call() builds a new InitialLdapContext
 * from the stored sslEnv table with no request controls.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

class SslLdapContextFactory  implements Callable<LdapContext> {
    final Hashtable sslEnv;
    final ActiveDirectoryIdentityStore store;
    
    SslLdapContextFactory(ActiveDirectoryIdentityStore store, Hashtable sslEnv) {
        this.store = store;
        this.sslEnv = sslEnv;
    }

    @Override
    public LdapContext call() throws Exception {
        // Each invocation opens a separate context from sslEnv, which is shared across calls and
        // never changed here.
        return new InitialLdapContext(sslEnv, null);
    }

}
