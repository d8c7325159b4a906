/*
 * Supplies defaults and checks for an indexing schedule made of a start time plus incremental and
 * full intervals. getDefaultStartTime builds a timestamp for the present moment followed by a zone
 * offset. validateStartTime accepts only a two-part date and time that parses with the expected
 * pattern, and it reports every failure through AdminException. INDEXING_OPTIONS_XML is a template
 * whose positional slots {0}, {1} and {2} take the start time, the incremental interval and the
 * full interval, in that order.
 */
package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IndexingOptions {

  public static final String INDEXING_OPTIONS_FILE = "IndexingOptions.xml";

  public static final String INDEXING_OPTIONS_STARTTIME = "starttime";

  public static final String INDEXING_OPTIONS_INCREMENTAL_INTERVAL = "incrementalinterval";

  public static final String INDEXING_OPTIONS_FULL_INTERVAL = "fullinterval";

  public static final int DEFAULT_INCREMENTAL_INTERVAL = 1 * 60;

  public static final int DEFAULT_FULL_INTERVAL = 1 * 1;

  public static final String INDEXING_OPTIONS_XML = "<ns:IndexingOptions xsi:type=\"typens:IndexingOptions\" xmlns:ns=\"http://www.esri.com/schemas/ArcGIS/10.5.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:typens=\"http://www.esri.com/schemas/ArcGIS/10.5.1\"><StartTime>{0}</StartTime><IncrementalInterval>{1}</IncrementalInterval><FullInterval>{2}</FullInterval></ns:IndexingOptions>";

  private static final String dateFormats[] = new String[2];

  // Formats are stored XOR-masked and unmasked once at class load
  static {
    dateFormats[0] = decode("");
    dateFormats[1] = decode("");
  }

  /**
   * Uses the same position-modulo-5 XOR scheme as DataSources, but with its own five keys.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 73;
          break;
        case 1:
          key = 51;
          break;
        case 2:
          key = 101;
          break;
        case 3:
          key = 73;
          break;
        default:
          key = 109;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public static String getDefaultStartTime() {
	  
	// The date part and the offset part are formatted from two separate Date objects, each taken
	// at its own call.
	SimpleDateFormat sdf = new SimpleDateFormat(dateFormats[1]);
    Date date = new Date();
    String startDate = sdf.format(date);
    SimpleDateFormat sdf2 = new SimpleDateFormat("");
    String offset = sdf2.format(new Date());
      	
	// A five-character offset gets a colon after its third character, so +0530 would become
	// +05:30; an offset of any other length is appended unchanged.
	if(offset.length() == 5) {
      offset = offset.substring(0, 3) + ":" + offset.substring(3);
    }
    
    return startDate + offset;
  }

  /**
   * Returns true if the time consists of a date and a time part that parse with the expected format.
   * @param time
   * @return
   */
  public static boolean validateStartTime(String time) throws AdminException {    
    // Separator must be present and not leading
    if(time.indexOf("") <= 0)
      throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());         

    // Exactly two tokens expected
    String[] datetime = time.split("");
    // Anything other than exactly two pieces is rejected; the pieces are rejoined with a single
    // space before parsing.
    if (datetime.length == 2) {
      
      try {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormats[0]);
        // SimpleDateFormat.parse(String) reads from the start of the text and need not consume all
        // of it, and only a ParseException counts as invalid here.
        sdf.parse(datetime[0] + ' ' + datetime[1]);
      } catch(ParseException pe) {
        throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());         
      }
    }
    else {
      throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());      
    }
    
    // Every failure throws, so the method never returns false.
    return true;
  }
}
