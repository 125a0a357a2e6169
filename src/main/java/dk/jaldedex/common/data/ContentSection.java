/*
 * Holds a titled list of content rows under one group. ContentParser fills it and gives it the
 * group title when it has none of its own.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ContentSection implements Parcelable 
{
	public String title = "";
	String globalId = "";
	public String header = "";
    /**
     * ContentData.filterLanguage replaces this list with the rows that pass its tag test, and
     * drops the section if none remain.
     */
    public List<ContentRow> rows = new ArrayList<ContentRow> ();

    public ContentSection () {}

    public ContentSection (Parcel source) 
    {
    	this.title = source.readString ();
    	this.header = source.readString ();
    	source.readList (this.rows, ContentSection.class.getClassLoader ());
    }

    public final ContentRow getRow (int idx) 
    {
    	return rows.get (idx);
    }

    public final void addRow (ContentRow r) 
    {
    	this.rows.add (r);
    }

    @Override
    public int describeContents() {return 0;}

	@Override
	public void writeToParcel (Parcel dest, int flags) 
	{
		// Written in the order the Parcel constructor reads them back: title, header, rows.
		// globalId is not included.
		dest.writeString (this.title);
		dest.writeString (this.header);
		dest.writeList (this.rows);
	}

	public static final Parcelable.Creator<ContentSection> CREATOR = new Parcelable.Creator () 
	{
		public Object createFromParcel (Parcel in) 
		{
			return new ContentSection (in);
		}

		public Object[] newArray (int size) 
		{
			return new ContentSection [size];
		}
	};
}
