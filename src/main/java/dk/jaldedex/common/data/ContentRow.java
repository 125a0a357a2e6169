/*
 * Carries one content entry: text fields, link targets and optional start and end dates.
 * ContentParser fills it from ROW children, and it is passed between Android components as a
 * Parcelable. The resolving accessors prefer globalId over the url or extra link, and the display
 * text prefers details over title.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.common.util.RemoteConfigManager;
import dk.jaldedex.common.util.StringUtils;

import java.util.Date;

public final class ContentRow implements Parcelable 
{
    public String sectionTitle = "";
    public String globalId = "";
    public String title = "";
    public String details = "";
    public String distance = "";
    public String location = "";
    public String encoding = "";
    public String extra = "";
    public String type = "";
    /**
     * ContentData.filterLanguage matches this against the exclude string, ignoring case. An empty
     * tag always keeps the row, and a plain tag keeps it only if the exclude text contains the
     * tag. A "!" tag drops the row when the exclude text contains the bare tag, unless it also
     * contains the whole "!" tag. For example, exclude "kids" drops tag "!kids" and keeps tag
     * "kids".
     */
    String tag = "";
    public String user = "";
    public String url = "";
    public String image = "";
    public String thumb = "";
    String blocked = "";
    /**
     * Both dates stay null when their element is missing or its text does not parse. ContentParser
     * reads them in the CET zone.
     */
    public Date startDate = null;
    public Date endDate = null;
    public int rank = 0;
    public int weight = 0;

    public ContentRow () {}

    public ContentRow (Parcel source) 
    {
	    // Read order must exactly match writeToParcel. globalId and tag are not parcelled
	    // and return to their defaults.
	    this.sectionTitle = source.readString ();
	    this.details = source.readString ();
	    this.distance = source.readString ();
	    this.location = source.readString ();
	    this.encoding = source.readString ();
	    this.extra = source.readString ();
	    this.type = source.readString ();
	    this.user = source.readString ();
	    this.url = source.readString ();
	    this.thumb = source.readString ();
	    this.image = source.readString ();
	    this.blocked = source.readString();
	    // Dates go through readValue, which accepts the null that writeValue stores for an absent
	    // date.
	    this.startDate = (Date)source.readValue(java.util.Date.class.getClassLoader());
	    this.title = source.readString ();
	    this.rank = source.readInt ();
	    this.weight = source.readInt ();
	    this.endDate = (Date)source.readValue(java.util.Date.class.getClassLoader());
    }

    public static String decode (String s) {return RemoteConfigManager.decryptValue (s);}

    /**
     * A non-empty globalId is returned as is. Only otherwise is url passed through
     * StringUtils.resolveUrl.
     */
    public final String getResolvedUrl () 
    {
    	if (StringUtils.isEmpty (this.globalId)) { return StringUtils.resolveUrl (this.url); }
        else { return this.globalId; }
    }

    public final String getResolvedExtra () 
    {
    	if (StringUtils.isEmpty (this.globalId)) { return StringUtils.resolveUrl (this.extra); }
        else { return this.globalId; }
    }

    /**
     * An empty details falls back to title, which may itself be empty.
     */
    public final String getDisplayText () 
    {
	    if (StringUtils.isEmpty (this.details)) { return this.title; }
    	else { return this.details; }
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
		dest.writeString (this.sectionTitle);
		dest.writeString (this.details);
		dest.writeString (this.distance);
		dest.writeString (this.location);
		dest.writeString (this.encoding);
		dest.writeString (this.extra);
		dest.writeString (this.type);
		dest.writeString (this.user);
		dest.writeString (this.url);
		dest.writeString (this.thumb);
		dest.writeString (this.image);
		dest.writeString(this.blocked);
		dest.writeValue(startDate);
		dest.writeString (this.title);
		dest.writeInt (this.rank);
		dest.writeInt (this.weight);
		dest.writeValue(endDate);
	}

	public static final Parcelable.Creator<ContentRow> CREATOR = new Parcelable.Creator () 
	{
		public Object createFromParcel (Parcel in) 
		{
			return new ContentRow (in);
		}

		public Object[] newArray (int size) 
		{
			return new ContentRow [size];
		}
	};
}
