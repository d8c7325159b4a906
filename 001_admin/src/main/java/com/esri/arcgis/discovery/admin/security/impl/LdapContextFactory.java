/*
 * Creates LDAP contexts on demand: each call() builds a new InitialLdapContext from the stored
 * environment table with no request controls.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

class LdapContextFactory implements Callable<LdapContext> {
    final Hashtable env;
    final ActiveDirectoryIdentityStore store;
    
    LdapContextFactory(ActiveDirectoryIdentityStore store, Hashtable env) {
        this.store = store;
        this.env = env;
    }

    @Override
    public LdapContext call() throws Exception {
        // A new context is created on every call, so each caller owns the one it receives.
        return new InitialLdapContext(env, null);
    }    
}
