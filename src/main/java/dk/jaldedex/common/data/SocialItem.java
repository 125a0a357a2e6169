package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One post of a social feed; type is one of the SocialFeed.TYPE_ constants.
 */
public class SocialItem implements Parcelable {

	public int type = SocialFeed.TYPE_NONE;
	public String id = "";
	public String mediaId = "";
	public String title = "";
	public String text = "";
	public String author = "";
	public String userName = "";
	public String userId = "";
	public String avatarUrl = "";
	public String imageUrl = "";
	public String link = "";
	public Date createdAt = null;
	/** A Flickr set's cover: "primary_secret", the file name of its image. */
	public String imageKey = "";
	public int photoCount = 0;
	public int viewCount = 0;

	public SocialItem(int type) {
		this.type = type;
	}

	public SocialItem(Parcel in) {
		type = in.readInt();
		id = in.readString();
		mediaId = in.readString();
		title = in.readString();
		text = in.readString();
		author = in.readString();
		userName = in.readString();
		userId = in.readString();
		avatarUrl = in.readString();
		imageUrl = in.readString();
		link = in.readString();
		createdAt = (Date) in.readValue(Date.class.getClassLoader());
		imageKey = in.readString();
		photoCount = in.readInt();
		viewCount = in.readInt();
	}

	public final String getId() {
		return id;
	}

	public final void setUsername(String userName) {
		this.userName = userName;
	}

	/**
	 * The source's name, under which analytics logs the post: facebook, twitter, instagram,
	 * youtube or flickr.
	 */
	public final String getCategory() {
		switch (type) {
			case SocialFeed.TYPE_FACEBOOK: return "facebook";
			case SocialFeed.TYPE_TWITTER: return "twitter";
			case SocialFeed.TYPE_INSTAGRAM: return "instagram";
			case SocialFeed.TYPE_YOUTUBE: return "youtube";
			case SocialFeed.TYPE_FLICKR: return "flickr";
			default: return "";
		}
	}

	/**
	 * The line under the title: the post's text (a Flickr set's description).
	 */
	public final String getSubtitle() {
		return text;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final void setAuthor(String author) {
		this.author = author;
	}

	public final void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public final void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * The post's own id: a Facebook id "page_post" gives "post"; other ids are returned as they
	 * are.
	 */
	public final String getPostId() {
		return id.substring(id.indexOf('_') + 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(id);
		dest.writeString(mediaId);
		dest.writeString(title);
		dest.writeString(text);
		dest.writeString(author);
		dest.writeString(userName);
		dest.writeString(userId);
		dest.writeString(avatarUrl);
		dest.writeString(imageUrl);
		dest.writeString(link);
		dest.writeValue(createdAt);
		dest.writeString(imageKey);
		dest.writeInt(photoCount);
		dest.writeInt(viewCount);
	}

	public static final Creator<SocialItem> CREATOR = new Creator<SocialItem>() {
		@Override
		public SocialItem createFromParcel(Parcel in) {
			return new SocialItem(in);
		}

		@Override
		public SocialItem[] newArray(int size) {
			return new SocialItem[size];
		}
	};
}
