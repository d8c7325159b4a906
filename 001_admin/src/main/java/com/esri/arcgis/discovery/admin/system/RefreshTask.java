/*
 * Runnable that asks a LicenseManager to refresh. An AdminException is logged at debug level
 * through that manager's logger instead of escaping run.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;

class RefreshTask implements Runnable {

    final LicenseManager licenseManager;

    /**
     * Built once in the static initializer with a five-key positional XOR (44, 44, 76, 99, 97),
     * then prefixed to each logged message.
     */
    private final static String logPrefix;
    static {
        {
            StringBuilder obfuscatedString = new StringBuilder();
            obfuscatedString.append("");
            StringBuilder deobfuscatedString = new StringBuilder();
            for (int i = 0; i < obfuscatedString.length(); i++) {
                switch(i % 5) {
                case 0:
                    deobfuscatedString.append((char) (obfuscatedString.charAt(i) ^ 44));
                    break;
                case 1:
                    deobfuscatedString.append((char) (obfuscatedString.charAt(i) ^ 44));
                    break;
                case 2:
                    deobfuscatedString.append((char) (obfuscatedString.charAt(i) ^ 76));
                    break;
                case 3:
                    deobfuscatedString.append((char) (obfuscatedString.charAt(i) ^ 99));
                    break;
                default:
                    deobfuscatedString.append((char) (obfuscatedString.charAt(i) ^ 97));
                }
            }
            logPrefix = deobfuscatedString.toString().intern();
        }
    }

    RefreshTask(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public void run() {
        try {
            this.licenseManager.refresh();
        } catch (AdminException ex) {
            licenseManager.logger.debug(logPrefix + ex.getLocalizedMessage());
            licenseManager.logger.debug(ex);
        }
    }
    
}
