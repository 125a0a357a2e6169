/*
 * Groups SocialItem posts under one source type constant and copies them through an Android
 * Parcel. The type is written first and then the post list, and the Parcel constructor reads them
 * back in that order. Each type loader in SocialFeedLoader builds one of these.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class SocialFeed implements Parcelable {
	public static final int TYPE_TWITTER = 1;
	public static final int TYPE_FACEBOOK = 0;
	public static final int TYPE_INSTAGRAM = 2;
	public static final int TYPE_YOUTUBE = 3;
	public static final int TYPE_FLICKR = 4;
	/**
	 * Default type when none is given; the source constants above use 0 to 4.
	 */
	public static final int TYPE_NONE = 6;

	public List<SocialItem> posts = new ArrayList<SocialItem>();
	public int type = TYPE_NONE;

	public SocialFeed(int type) {
		this.type = type;
	}
	
	public void addPost(SocialItem post) {
		posts.add(post);
	}

	
	@Override
	public int describeContents() {
		return 0;
	}	
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeList(posts);
	}
	
	public static final Parcelable.Creator<SocialFeed> CREATOR = new Parcelable.Creator() {         
		@Override
		public Object createFromParcel(Parcel source) {             
			return new SocialFeed(source);          
		}                  
		@Override         
		public Object[] newArray(int size) {             
			return new SocialFeed[size];         
		}     
	};
	
	/**
	 * readList appends into posts, which the field initializer has already created empty.
	 */
	public SocialFeed(Parcel in) {
		type = in.readInt();
		in.readList(posts, SocialItem.class.getClassLoader());
	}
}
