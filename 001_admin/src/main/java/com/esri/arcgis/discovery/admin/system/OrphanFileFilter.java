/*
 * A FileFilter used only for its side effect. While a directory is listed, it deletes files that
 * end with one name marker and whose base file is gone; the base file is the sibling named by the
 * text before another marker. It rejects every file, so the listing itself comes back empty.
 */
package com.esri.arcgis.discovery.admin.system;

import java.io.File;
import java.io.FileFilter;

class OrphanFileFilter implements FileFilter {

    private static final String[] nameParts = { decode(""), decode("") };

    // Reverses the XOR encoding of an encoded literal
    private static String decode(String encoded) {
        StringBuilder obfuscatedString = new StringBuilder();
        obfuscatedString.append(encoded);
        StringBuilder deobfuscatedString = new StringBuilder();
        for (int i = 0; i < obfuscatedString.length(); i++) {
            switch(i % 5) {
            case 0:
                deobfuscatedString.append((char) (obfuscatedString.charAt(i) ^ 8));
                break;
            case 1:
                deobfuscatedString.append((char) (obfuscatedString.charAt(i) ^ 37));
                break;
            case 2:
                deobfuscatedString.append((char) (obfuscatedString.charAt(i) ^ 21));
                break;
            case 3:
                deobfuscatedString.append((char) (obfuscatedString.charAt(i) ^ 7));
                break;
            default:
                deobfuscatedString.append((char) (obfuscatedString.charAt(i) ^ 80));
            }
        }
        return deobfuscatedString.toString().intern();
    }

    final ServerDirectoryCleaner cleaner;
    
    OrphanFileFilter(ServerDirectoryCleaner cleaner){
        this.cleaner = cleaner;
    }

    @Override
    public boolean accept(File file) {
        String fileName = file.getName();
        // The name must contain nameParts[0]. If it first appears at index 4, the first four
        // characters name the sibling; if it is absent, indexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException.
        if (fileName.endsWith(nameParts[1]) && !new File(file.getParentFile().getAbsolutePath() + File.separator +
                fileName.substring(0, fileName.indexOf(nameParts[0]))).exists()) {
            // The result of delete is ignored, so a file that cannot be removed is silently left
            // in place.
            file.delete();
        }
        return false;
    }
}
