/*
 * Holds the element paths used to find an item's title, type, thumbnail, tags, snippet,
 * description, scale, credit and use limits inside a metadata XML document, and wraps one parsed
 * org.w3c.dom Document. Most fields are slash-separated paths relative to the document root.
 * Several are built by joining shorter element-name constants. Alternate paths cover ISO- and
 * FGDC-named layouts. The instance either takes its Document from a constructor or parses one from
 * a stream through XMLUtil.openXMLDocument, and getDocument returns that same object.
 */
package com.esri.arcgis.discovery.admin.services.iteminfo;

import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.InputStream;

import org.w3c.dom.Document;

public class Metadata {
  
  /**
   * Folder and file names for a stored metadata document; nothing in this class opens them itself.
   */
  public static final String METADATA_FOLDER = "metadata"; //$NON-NLS-1$
  public static final String METADATA_FILE = "metadata.xml"; //$NON-NLS-1$
  
  public final static String DATAIDINFO = "dataIdInfo"; //$NON-NLS-1$
  
  public final static String ID_CITATION = "idCitation"; //$NON-NLS-1$
  public final static String RES_TITLE = "resTitle"; //$NON-NLS-1$
  
  /**
   * citation: Citation information about the dataset.
   */
  public final static String ITEMINFO_TITLE = DATAIDINFO + "/" + ID_CITATION + "/" + RES_TITLE; //"dataIdInfo/idCitation/resTitle"
  /**
   * Alternate title path for FGDC-named element layouts; it shares no prefix with the dataIdInfo
   * paths.
   */
  public final static String ITEMINFO_TITLE_FGDC = "idinfo/citation/citeinfo/title"; //$NON-NLS-1$
  /**
   * Three paths to a format name: the default one, one that reaches it through the distributor
   * element for ISO-named layouts, and an FGDC-named one.
   */
  public final static String ITEMINFO_TYPE = "distInfo/distFormat/formatName"; //$NON-NLS-1$
  public final static String ITEMINFO_TYPE_ISO = "distInfo/distributor/distorFormat/formatName"; //$NON-NLS-1$
  public final static String ITEMINFO_TYPE_FGDC = "idinfo/natvform"; //$NON-NLS-1$
  
  /*
   *  Thumbnail:  binData: Binary
   */
  public final static String BINARY = "Binary"; //$NON-NLS-1$
  public final static String THUMBNAIL = "Thumbnail"; //$NON-NLS-1$
  public final static String DATA = "Data"; //$NON-NLS-1$
  
  /**
   * Joins to "Binary/Thumbnail/Data", the element holding binary thumbnail data in this layout.
   */
  public final static String ITEMINFO_THUMB = BINARY + "/" + THUMBNAIL + "/" + DATA; //$NON-NLS-1$ //$NON-NLS-2$
  
  // generic format
  public static final String ESRIPICTURE_TYPE = "EsriPropertyType"; //$NON-NLS-1$
  /**
   * Element names for a picture property; these values are plain names, not paths.
   */
  public static final String ESRIPICTURE = "Picture"; //$NON-NLS-1$
  public static final String ESRIPICTUREX = "PictureX"; //$NON-NLS-1$
  
  /**
   * This XPath step has a predicate, so only browse elements whose BrowseGraphicType attribute
   * equals 'Thumbnail' match, while the OLDER path below takes any browse element.
   */
  public final static String ITEMINFO_THUMB_OLD = "idinfo/browse[@BrowseGraphicType = 'Thumbnail']/browseem"; //$NON-NLS-1$
  public final static String ITEMINFO_THUMB_OLDER = "idinfo/browse/browseem"; //$NON-NLS-1$

  /*
   *  Tags: 
   */
  public final static String SEARCHKEYS = "searchKeys"; //$NON-NLS-1$
  public final static String KEYWORD = "keyword"; //$NON-NLS-1$
  
  public final static String ITEMINFO_TAGS = DATAIDINFO + "/" + SEARCHKEYS + "/" + KEYWORD; // "dataIdInfo/searchKeys/keyword" //$NON-NLS-1$ //$NON-NLS-2$
  public final static String ITEMINFO_TAGS_ISO = DATAIDINFO + "/descKeys/" + KEYWORD; // "dataIdInfo/descKeys/keyword" //$NON-NLS-1$
  /**
   * FGDC-named keyword paths, split between the theme keyword element and the place keyword
   * element.
   */
  public final static String ITEMINFO_TAGS_FGDC_T = "idinfo/keywords/theme/themekey"; //$NON-NLS-1$
  public final static String ITEMINFO_TAGS_FGDC_P = "idinfo/keywords/place/placekey"; //$NON-NLS-1$

  /*
   *  Snippet:
   */
  public final static String ID_PURP = "idPurp"; //$NON-NLS-1$
  
  public final static String ITEMINFO_SNIP = DATAIDINFO + "/" + ID_PURP; // "dataIdInfo/idPurp" //$NON-NLS-1$
  public final static String ITEMINFO_SNIP_FGDC = "idinfo/descript/purpose"; //$NON-NLS-1$
  /**
   * Equal to ITEMINFO_O_DESC_TOOL; both point at the same tool summary paragraph.
   */
  public final static String ITEMINFO_SNIP_TOOL = "tool/summary/para"; //$NON-NLS-1$

  /*
   *  Description:
   */
  public final static String IDABS = "idAbs"; //$NON-NLS-1$
  
  public final static String ITEMINFO_DESC = DATAIDINFO + "/" + IDABS; //"dataIdInfo/idAbs" //$NON-NLS-1$
  public final static String ITEMINFO_DESC_FGDC = "idinfo/descript/abstract"; //$NON-NLS-1$
  public final static String ITEMINFO_O_DESC_TOOL = "tool/summary/para"; //$NON-NLS-1$

  // ScaleRange node
  public final static String ITEMINFO_MAX_SCALE = "Esri/scaleRange/maxScale"; //$NON-NLS-1$
  public final static String ITEMINFO_MIN_SCALE = "Esri/scaleRange/minScale"; //$NON-NLS-1$
  
  /**
   * Three places a scale can appear: the equivalent scale under dataIdInfo, the source scale in
   * data-quality lineage for ISO-named layouts, and an FGDC-named source scale.
   */
  public final static String ITEMINFO_SCALE = DATAIDINFO + "/dataScale/equScale/rfDenom"; //$NON-NLS-1$
  public final static String ITEMINFO_SRC_SCALE_ISO = "dqInfo/dataLineage/dataSource/srcScale/rfDenom"; //$NON-NLS-1$
  public final static String ITEMINFO_SRC_SCALE_FGDC = "dataqual/lineage/srcinfo/srcscale"; //$NON-NLS-1$
  
  /*
   * Credit:
   */
  public final static String CREDIT = "idCredit"; //$NON-NLS-1$

  public final static String ID_CREDIT = DATAIDINFO +"/" + CREDIT; // "dataIdInfo/idCredit" //$NON-NLS-1$
  
  /*
   * Constrain must be exact order for below hierarchy.
   */
  public final static String ITEMINFO_CONSTRAIN_RESCONST = "resConst"; //$NON-NLS-1$
  public final static String ITEMINFO_CONSTRAIN_CONSTS = "Consts"; //$NON-NLS-1$
  public final static String ITEMINFO_CONSTRAIN_USELIMIT = "useLimit"; //$NON-NLS-1$
  
  /**
   * Relative path without the dataIdInfo prefix; ITEMINFO_DATAIDINFO_CONSTRAIN below puts
   * dataIdInfo in front of it.
   */
  public final static String ITEMINFO_CONSTRAIN = ITEMINFO_CONSTRAIN_RESCONST + "/" + ITEMINFO_CONSTRAIN_CONSTS + "/" +  //$NON-NLS-1$ //$NON-NLS-2$
      ITEMINFO_CONSTRAIN_USELIMIT; //"resConst/Consts/useLimit"; //$NON-NLS-1$
  
  public final static String ITEMINFO_DATAIDINFO_CONSTRAIN = DATAIDINFO + "/" + ITEMINFO_CONSTRAIN; //"dataIdInfo/resConst/Consts/useLimit"; //$NON-NLS-1$
  
  /**
   * Stays null until a constructor or load sets it; a Metadata built with a null Document returns
   * null from getDocument.
   */
  private Document document = null;
  
  public Metadata(Document doc) {
    document = doc;
  }
  
  /**
   * Parses the stream at once through load; a parse failure propagates, so no instance is
   * produced.
   */
  public Metadata(InputStream input) throws Exception {
    load(input);
  }
  
  /**
   * Replaces any earlier document. The assignment runs only after parsing returns, so if
   * openXMLDocument throws, the previous document is kept and the exception reaches the caller.
   */
  public void load(InputStream input) throws Exception {
    document = XMLUtil.openXMLDocument(input);
  }
  
  public Document getDocument() {
    return document;
  }
}
