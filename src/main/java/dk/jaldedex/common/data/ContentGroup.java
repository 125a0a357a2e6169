/*
 * Holds one named group of content sections, built by ContentParser and passed between Android
 * components as a Parcelable.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class ContentGroup implements Parcelable 
{
	public String title = "";
	public String globalId = "";
	public String name = "";
    public int layout = 0;
    /**
     * Filled in document order by addSection. ContentData.filterLanguage replaces this list with
     * only the sections that still have rows.
     */
    public List<ContentSection> sections = new ArrayList<ContentSection> ();
 
    public ContentGroup () {}

    public ContentGroup (Parcel source) 
    {
    	this.title = source.readString ();
    	this.name = source.readString ();
    	this.layout = source.readInt ();
    	source.readList (this.sections, ContentSection.class.getClassLoader ());
    }

    /**
     * idx must lie within sections, otherwise the list throws IndexOutOfBoundsException.
     */
    public final ContentSection getSection (int idx) 
    {
    	return sections.get (idx);
    }

    public final void addSection (ContentSection s) 
    {
    	this.sections.add (s);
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
		// Fields are written in the order the Parcel constructor reads them back: title, name,
		// layout, sections. globalId is not written, so it comes back empty.
		dest.writeString (this.title);
		dest.writeString (this.name);
		dest.writeInt (this.layout);
		dest.writeList (this.sections);
	}

	public static final Parcelable.Creator<ContentGroup> CREATOR = new Parcelable.Creator () 
	{
		public Object createFromParcel (Parcel in) 
		{
			return new ContentGroup (in);
		}

		public Object[] newArray (int size) 
		{
			return new ContentGroup [size];
		}
	};
}
