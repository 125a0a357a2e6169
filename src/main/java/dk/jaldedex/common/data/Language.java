/*
 * Holds the content groups for one language code. ContentData picks a Language by exact code, or
 * by "code-n" for a variant, and ContentParser fills it in document order.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Language implements Parcelable 
{
	String code = "";
    String languageName = "";
    public List<ContentGroup> groups = new ArrayList<ContentGroup> ();
    
    public Language () {}

    public Language (Parcel source) 
    {
    	this.code = source.readString ();
    	this.languageName = source.readString ();
    	source.readList (this.groups, ContentSection.class.getClassLoader ());
    }

    /**
     * Throws IndexOutOfBoundsException when the language has no groups, as is the case for the
     * empty Language that ContentData returns.
     */
    public final ContentGroup getFirstGroup () {return groups.get (0);}

    public final void addGroup (ContentGroup g) {this.groups.add (g);}

    @Override
    public int describeContents() {return 0;}

	@Override
	public void writeToParcel (Parcel dest, int flags) 
	{
		// The order must match the Parcel constructor: code, name, groups.
		dest.writeString (this.code);
		dest.writeString (this.languageName);
		dest.writeList (this.groups);
	}

	public static final Parcelable.Creator<Language> CREATOR = new Parcelable.Creator() 
	{
		public Object createFromParcel (Parcel in) 
		{
			return new Language (in);
		}

		public Object[] newArray (int size) 
		{
			return new Language [size];
		}
	};
}
