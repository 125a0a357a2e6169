package dk.jaldedex.common.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.common.util.StringUtils;

/**
 * SAX handler that builds ContentData from the nested CONTENT > LANGUAGE > GROUP > SECTION > ROW
 * elements.
 */
public final class ContentParser extends DefaultHandler
{
	/**
	 * Static state is shared by all instances, so only one parse may run at a time; a new CONTENT
	 * clears state left over from an aborted parse.
	 */
	private static ContentData content;
	private static Language language;
    private static ContentGroup group;
    private static ContentSection section;
    private static ContentRow row;

    private StringBuffer textBuffer = null;
    private Boolean collecting = false;

	public static ContentData getContent () { return content; }

    public final void characters (char[] buffer, int start, int length) 
    {
        if (collecting) 
        {
        	// turn escaped "\n" sequences into real line breaks
        	String s = new String (buffer, start, length);
        	// Turns the two-character text backslash-n into a newline. A sequence split across two
        	// characters() calls is not converted.
        	s = s.replace ("\\n", "\n");
        	textBuffer.append (s);
        }
    }

    public final void endElement (String namespaceURI, String localName, String qName) 
    {
    	// Text is kept only between a start tag and its own end tag; text after a child element
    	// closes is dropped.
    	collecting = false;
        if (localName.equalsIgnoreCase ("CONFIG")) 
        {
	    	// CONFIG fills the innermost open element, e.g. inside a ROW it sets that row's
	    	// sectionTitle.
	    	if (row != null) { row.sectionTitle = this.textBuffer.toString (); }
	    	else if (section != null) { section.title = this.textBuffer.toString (); }
	    	else if (group != null) { group.title = this.textBuffer.toString (); }
	    	else if (language != null) { language.languageName = this.textBuffer.toString (); }
	    	else if (content != null) { content.configText = this.textBuffer.toString (); }
            return;
        }        
        else if (localName.equalsIgnoreCase ("GLOBALID")) 
        {
	    	// GLOBALID applies to row, section or group only; at the language or content level it
	    	// is ignored.
	    	if (row != null) { row.globalId = this.textBuffer.toString (); }
	    	else if (section != null) { section.globalId = this.textBuffer.toString (); }
	    	else if (group != null) { group.globalId = this.textBuffer.toString (); }
            return;
        }
        
        // Language tag parsing
        	
        // If we are not collecting Language data, we just stop here and wait for more characters calls
        if (language == null) {return;} 
        
        // The localName will tell us which tag we are parsing, here they are parsed
        if (localName.equalsIgnoreCase ("CODE")) { language.code = this.textBuffer.toString (); } 
        else if (localName.equalsIgnoreCase ("LANGUAGE")) 
        {
        	// if no language name then use the content config text
        	if (StringUtils.isEmpty (language.languageName)) { language.languageName = content.configText; }
        	// Finish parsing the language and add it to the list
        	content.languages.add (language);
        	// Continue in next parse
        	language = null;
        }

        // Group tag parsing
        
        // If we are not collecting Group data, we just stop here and wait for more characters calls
        if (group == null) { return; }
        
        // The localName will tell us which tag we are parsing, here they are parsed
        if (localName.equalsIgnoreCase ("NAME")) { group.name = this.textBuffer.toString (); } 
        else if (localName.equalsIgnoreCase ("LAYOUT")) 
        {
        	// A non-numeric LAYOUT keeps the previous value, which is 0 by default.
        	ContentGroup g = group;
        	String text = this.textBuffer.toString ();
        	try
        	{
        		g.layout = Integer.parseInt (text);
        	}
        	catch (Exception e) {}
        } 
        else if (localName.equalsIgnoreCase ("GROUP")) 
        {
        	// if no group title then use the language name
            if (StringUtils.isEmpty (group.title)) { group.title = language.languageName; }
        	// Finish parsing the group and add it to the list
            language.addGroup (group);
        	// Continue in next parse
            group = null;
        }

        // Section tag parsing
        
        // If we are not collecting Section data, we just stop here and wait for more characters 		
        if (section == null) { return; }
        
        // The localName will tell us which tag we are parsing, here they are parsed
        if (localName.equalsIgnoreCase ("HEADER")) { section.header = this.textBuffer.toString (); } 
        else if (localName.equalsIgnoreCase ("SECTION")) 
        {
            // if no section title then use the group title
	        if (StringUtils.isEmpty (section.title)) { section.title = group.title; }
            // Finish parsing the section and add it to the list
        	group.addSection (section);
        	// Continue in next parse
        	section = null;
        }

        // Row tag parsing
        
        // If we are not collecting row data, we just stop here and wait for more characters calls.
        if (row == null) { return; }
        
        // The localName will tell us which tag we are parsing, here they are parsed
        if (localName.equalsIgnoreCase ("TITLE")) { row.title = this.textBuffer.toString (); } 
        else if (localName.equalsIgnoreCase ("DETAILS")) { row.details = this.textBuffer.toString (); } 
        else if (localName.equalsIgnoreCase ("DISTANCE")) { row.distance = this.textBuffer.toString (); } 
        else if (localName.equalsIgnoreCase ("LOCATION")) { row.location = this.textBuffer.toString (); } 
        else if (localName.equalsIgnoreCase ("ENCODING")) { row.encoding = this.textBuffer.toString (); } 
        else if (localName.equalsIgnoreCase ("EXTRA")) { row.extra = this.textBuffer.toString (); } 
        else if (localName.equalsIgnoreCase ("TYPE")) { row.type = this.textBuffer.toString (); } 
        else if (localName.equalsIgnoreCase ("TAG")) { row.tag = this.textBuffer.toString (); } 
        else if (localName.equalsIgnoreCase ("USER")) { row.user = this.textBuffer.toString (); } 
        else if (localName.equalsIgnoreCase ("URL")) { row.url = this.textBuffer.toString (); } 
        else if (localName.equalsIgnoreCase ("THUMB")) { row.thumb = this.textBuffer.toString (); }         
        else if (localName.equalsIgnoreCase ("IMAGE")) { row.image = this.textBuffer.toString (); } 
        else if (localName.equalsIgnoreCase ("BLOCKED")) { row.blocked = this.textBuffer.toString (); } 
        else if (localName.equalsIgnoreCase ("DATE"))
        {
        	// DATE and ENDDATE are read in the zone from DateUtils, not the device zone, e.g.
        	// "2015-06-01T09:30:00". Invalid text leaves the field null.
        	ContentRow r = row;
        	String text = this.textBuffer.toString ();
        	SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss");
        	try
        	{
        		format.setTimeZone (DateUtils.getCetZone ());
        		r.startDate = format.parse (text);
        	}
        	catch (ParseException e) {}
        }
        else if (localName.equalsIgnoreCase ("ENDDATE"))
        {
        	ContentRow r = row;
        	String text = this.textBuffer.toString ();
        	SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss");
        	try
        	{
        		format.setTimeZone (DateUtils.getCetZone ());
        		r.endDate = format.parse (text);
        	}
        	catch (ParseException e) {}
        }         
        else if (localName.equalsIgnoreCase ("ROW")) 
        {
            // if no row section then use the section title
    		if (StringUtils.isEmpty (row.sectionTitle)) { row.sectionTitle = section.title; }
            // Finish parsing the row and add it to the list 
            section.addRow (row);
        	// Continue in next parse
            row = null;
        }
    }

    /**
     * Every start tag resets the text buffer, so only the text of a leaf element is collected.
     */
    public final void startElement (String namespaceURI, String localName, String qName, Attributes atts) 
	{
    	collecting = true;
    	textBuffer = new StringBuffer ();
    
        // A new CONTENT discards any previously parsed result held in the static fields.
        if (localName.equalsIgnoreCase ("CONTENT")) { content = new ContentData (); language = null; group = null; section = null; row = null; }
        else if (localName.equalsIgnoreCase ("LANGUAGE")) { language =  new Language (); }
        else if (localName.equalsIgnoreCase ("GROUP")) { group = new ContentGroup (); }
    	else if (localName.equalsIgnoreCase ("SECTION")) { section = new ContentSection (); }
        else if (localName.equalsIgnoreCase ("ROW")) { row = new ContentRow (); }
    }
}
