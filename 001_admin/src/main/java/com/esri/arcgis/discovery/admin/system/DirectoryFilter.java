/*
 * Filters directory listings for SystemManager. accept rejects a regular file whose name equals
 * one excluded name or ends with the other, and it accepts everything else, including every
 * directory.
 */
package com.esri.arcgis.discovery.admin.system;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter {

    /**
     * accept matches index 0 as a name suffix and index 1 as a whole name, so the order of the two
     * entries matters.
     */
    private static final String[] excludedNames = { decode(""), decode("") };

    // Reverses the XOR encoding of an encoded literal
    private static String decode(String encoded) {
        StringBuilder obfuscatedString = new StringBuilder();
        obfuscatedString.append(encoded);
        StringBuilder deobfuscatedString = new StringBuilder();
        for (int i = 0; i < obfuscatedString.length(); i++) {
            // The XOR key cycles through five values by position; for example, character 7 (7 % 5
            // = 2) is XORed with 33. Interning lets equal results share one instance.
            switch(i % 5) {
            case 0:
                deobfuscatedString.append((char) (obfuscatedString.charAt(i) ^ 12));
                break;
            case 1:
                deobfuscatedString.append((char) (obfuscatedString.charAt(i) ^ 79));
                break;
            case 2:
                deobfuscatedString.append((char) (obfuscatedString.charAt(i) ^ 33));
                break;
            case 3:
                deobfuscatedString.append((char) (obfuscatedString.charAt(i) ^ 68));
                break;
            default:
                deobfuscatedString.append((char) (obfuscatedString.charAt(i) ^ 1));
            }
        }
        return deobfuscatedString.toString().intern();
    }


    final SystemManager systemManager;

    DirectoryFilter(SystemManager systemManager) {
        this.systemManager = systemManager;
    }

    @Override
    public boolean accept(File pathname) {
        // isFile is tested first, so a directory with a matching name still passes.
        if (pathname.isFile() && (pathname.getName().equals(excludedNames[1])
                || pathname.getName().endsWith(excludedNames[0])))
            return false;

        return true;
    }
}
