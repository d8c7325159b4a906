/*
 * Accepts a file name only when it starts with one fixed affix and ends with the other.
 */
package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FilenameFilter;

class ExtensionFileFilter implements FilenameFilter 
{
    private final static String[] affixes = {"", ""};
 
    ExtensionFileFilter() 
    {
    }
    
    @Override
    public boolean accept(File dir, String name) 
    {
    	if( name.startsWith(affixes[1]) && name.endsWith(affixes[0]) )
    	{
    	    return true;
    	}
    	return false;
    }
}
