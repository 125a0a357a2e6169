/*
 * Parses one shared content XML holding two languages and checks language lookup, the fields of
 * groups, sections and rows, and tag filtering. The content's CONFIG serves as the name of a
 * language that has none of its own. A section's CONFIG becomes its rows' sectionTitle unless a
 * row has its own. In the cases shown, filterLanguage keeps every row for a null tag and always
 * keeps untagged rows. A row tagged with a name needs that tag, and a row tagged "!name" is kept
 * only when the tag is not that name.
 */
package dk.jaldedex.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Content XML (menus, info, program, news and social lists): languages, groups, rows, tags. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ContentParserTest {

    /**
     * DETAILS holds a backslash followed by n, LAYOUT is not a number and ENDDATE is not a date,
     * so the parser's handling of each is tested.
     */
    private static final String CONTENT = "<CONTENT><CONFIG>feeds</CONFIG>"
            + "<LANGUAGE><CODE>da</CODE><CONFIG>Dansk</CONFIG><GROUP><NAME>dk</NAME><SECTION><ROW><TITLE>Hej</TITLE></ROW>"
            + "</SECTION></GROUP></LANGUAGE>"
            + "<LANGUAGE><CODE>en</CODE><GROUP><NAME>main</NAME><LAYOUT>x</LAYOUT><GLOBALID>g1</GLOBALID>"
            + "<SECTION><HEADER>Program</HEADER><CONFIG>Today</CONFIG>"
            + "<ROW><TITLE>Start</TITLE><URL>https://x/start</URL><TYPE>web</TYPE><DATE>2024-06-01T09:00:00</DATE>"
            + "<ENDDATE>soon</ENDDATE><DETAILS>line\\nbreak</DETAILS></ROW>"
            + "<ROW><TITLE>Kids</TITLE><TAG>kids</TAG><CONFIG>Children</CONFIG></ROW>"
            + "<ROW><TITLE>Adults</TITLE><TAG>!kids</TAG></ROW></SECTION>"
            + "<SECTION><ROW><TITLE>Kids only</TITLE><TAG>kids</TAG></ROW></SECTION></GROUP></LANGUAGE></CONTENT>";

    /**
     * Collects the titles of every section of the first group, in order.
     */
    private static List<String> titles(Language language) {
        List<String> list = new ArrayList<>();
        for (ContentSection section : language.getFirstGroup().sections)
            for (ContentRow row : section.rows)
                list.add(row.title);
        return list;
    }

    @Test
    public void readsTheLanguageOfTheApp() throws Exception {
        ContentData content = Xml.parse(new ContentParser(), CONTENT).getContent();

        assertEquals("feeds", content.configText);
        Language english = content.findLanguage("en");
        // no CONFIG of its own: the language takes the content's
        assertEquals("feeds", english.languageName);
        ContentGroup group = english.getFirstGroup();
        assertEquals("main", group.name);
        // The non-numeric LAYOUT "x" leaves the layout at 0.
        assertEquals(0, group.layout);
        assertEquals("g1", group.globalId);
        ContentSection section = group.sections.get(0);
        assertEquals("Program", section.header);
        ContentRow start = section.getRow(0);
        assertEquals("https://x/start", start.url);
        assertEquals("web", start.type);
        assertEquals("Today", start.sectionTitle);
        // The two characters backslash and n in the XML come out as a newline.
        assertEquals("line\nbreak", start.details);
        // DATE is Central European time (summer time in June)
        assertEquals(1717225200000L, start.startDate.getTime());
        // "soon" does not parse, so the end date stays unset.
        assertNull(start.endDate);
        assertEquals("Children", section.getRow(1).sectionTitle);
        // an unknown code gives the first language
        assertEquals("Hej", titles(content.findLanguage("sv")).get(0));
    }

    @Test
    public void filtersRowsByTag() throws Exception {
        Language all = Xml.parse(new ContentParser(), CONTENT).getContent().filterLanguage("en", null);
        // A null tag keeps all four rows of both sections.
        assertEquals(4, titles(all).size());

        Language kids = Xml.parse(new ContentParser(), CONTENT).getContent().filterLanguage("en", "kids");
        // "Start" has no tag, "Kids" and "Kids only" match, and "Adults" is dropped by its
        // "!kids".
        assertEquals(List.of("Start", "Kids", "Kids only"), titles(kids));

        Language adults = Xml.parse(new ContentParser(), CONTENT).getContent().filterLanguage("en", "");
        // An empty tag keeps "Start" and "Adults", drops both kids rows and so empties the second
        // section.
        assertEquals(List.of("Start", "Adults"), titles(adults));
        // the section left without rows is dropped
        assertEquals(1, adults.getFirstGroup().sections.size());
    }
}
