package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds every language parsed from the content XML plus the top-level config text; passed between
 * components as a Parcelable.
 */
public final class ContentData implements Parcelable 
{
	List<Language> languages = new ArrayList<Language> ();
	public String configText = "";

	public ContentData () {}

	public ContentData (Parcel source) 
	{
		// Must read in the same order writeToParcel writes: the language list, then configText.
		source.readList (this.languages, Language.class.getClassLoader ());
		this.configText = source.readString ();
	}

	/**
	* Finds a language based on the language code. 
	* @return The first language if the code isn't found, or an "empty" language if there are none.
	*/
	public final Language findLanguage (String languageCode) 
	{
		for (Language lang : this.languages) 
		{
			// Exact, case-sensitive match against the language code; a null languageCode throws
			// here.
			if (languageCode.equals (lang.code)) 
			{
				return lang;
			}
		}

    	// Falls back to the first language so callers always get a Language, never null.
    	if (languages.size () > 0) 
    	{
    		return languages.get (0);
    	}
    	else 
    	{
    		return new Language ();
    	}
	}

	/**
	* Finds a language variant ("code-variant") based on the language code. 
	* @return The result of findLanguage if the variant isn't found.
	*/
	public final Language findLanguageVariant (String languageCode, int variant)
	{
		if (variant > 0) 
		{
			// Builds the variant code, e.g. "da" with variant 2 gives "da-2"; variant 0 or below
			// skips straight to the plain lookup.
			String s = String.format ("%s-%d", languageCode, variant);
			for (Language lang : this.languages) 
			{
				if (s.equals (lang.code)) 
				{
					return lang;
				}
			}
		}

		// if no variants or language code not found then fall back on default language
		return findLanguage (languageCode);
	}

	/*
	 *  Finds a language and filters its rows in place by the given tags;
	 *  sections left without rows are dropped.
	 */
	public final Language filterLanguage (String languageCode, String exclude) 
	{
		Language lang = findLanguage (languageCode);

		// With no filter the language is returned untouched, including rows that carry a tag.
		if (exclude == null) { return lang; }
    	
    	for (ContentGroup group : lang.groups) 
    	{
			List<ContentSection> secs = new ArrayList<ContentSection> ();
			for (ContentSection section : group.sections) 
			{
				List<ContentRow> rows = new ArrayList<ContentRow> ();
				for (ContentRow row : section.rows) 
				{
					boolean addRow = false;
					
					// Rows without a tag are always kept.
					if (StringUtils.isEmpty (row.tag)) { addRow = true; }
					else if (row.tag.startsWith ("!"))
					{
						String s1 = exclude.toLowerCase ();
						String s2 = row.tag.substring (1).toLowerCase ();
						// A "!tag" row is hidden when exclude contains the tag, unless exclude
						// also contains "!tag" itself. Example: exclude "kids" drops "!kids";
						// exclude "!kids" keeps it. Matching is a case-insensitive substring test,
						// so "kid" also matches inside "kids".
						addRow = !s1.contains (s2) || s1.contains (row.tag.toLowerCase ());
					}
					else
					{
						String s1 = exclude.toLowerCase ();
						String s2 = row.tag.toLowerCase ();
						// A plain tag row is kept only when exclude contains the tag as a
						// substring.
						addRow = s1.contains (s2);
					}
					
					if (addRow) 
					{
						rows.add (row);
					}
				}
				// Rows are replaced in the shared Language object, so filtering is permanent for
				// every holder of this ContentData; a later call with another filter cannot bring
				// removed rows back.
				section.rows = rows;
				if (section.rows.size () > 0) 
				{
					secs.add (section);
				}
			}
			// Groups are kept even if all their sections were dropped.
			group.sections = secs;
		}
    	return lang;
	}

	/**
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public final int describeContents () {return 0;}

	/**
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public final void writeToParcel (Parcel dest, int flags) 
	{
		dest.writeList (languages);
		dest.writeString (configText);
	}

	/**
	 * Raw Creator type, so createFromParcel and newArray return Object and Object[].
	 */
	public static final Parcelable.Creator<ContentData> CREATOR = new Parcelable.Creator () 
	{
		public Object createFromParcel (Parcel in) 
		{
			return new ContentData (in);
		}

		public Object[] newArray (int size) 
		{
			return new ContentData [size];
		}
	};
}
