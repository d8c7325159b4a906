/*
 * Keeps a user name per thread; a thread started later copies its creator's value, and a thread
 * never set reads an empty string.
 */
package com.esri.arcgis.discovery.admin;

public class UserContext {

    private static ThreadLocal<String> userName = new InheritableThreadLocal<String>() {

        @Override
        protected String initialValue() {
            return "";
        }
    };

    public static void setUserName(String name) {
        userName.set(name);
    }

    public static String getUserName() {
        return userName.get();
    }
}
