package zenvilio.ozuna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset path (relative to the playlist's folder), an
 * absolute file path or an http(s) URL; the type is the track type from the resource arrays
 * ("stream" is a live stream).
 */
class AudioItem implements Parcelable
{
	static final String TYPE_STREAM = "stream";

	private static final AudioItem NONE = new AudioItem("", "", "", "");

	String title;
	String artist = "";
	String album = "";
	String year = "";
	String url;
	String description;
	String type;
	final StreamInfo streamInfo;

	static class StreamInfo
	{
		private final boolean live;

		StreamInfo(boolean live)
		{
			this.live = live;
		}

		boolean isLive()
		{
			return live;
		}
	}

	AudioItem(String url, String title, String description, String type)
	{
		this.url = url != null ? url : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.type = type != null ? type : "";
		this.streamInfo = new StreamInfo(TYPE_STREAM.equals(this.type));
	}

	static AudioItem none()
	{
		return NONE;
	}

	boolean isRemote()
	{
		return url.startsWith("http://") || url.startsWith("https://");
	}

	boolean isAsset()
	{
		return !isRemote() && !url.startsWith("/") && url.length() > 0;
	}

	/**
	 * Remote tracks show their URL beside the title when they are described or shared.
	 */
	boolean showsUrl()
	{
		return isRemote();
	}

	boolean sameTrack(AudioItem other)
	{
		return other != null && url.equals(other.url);
	}

	static boolean areSameTrack(AudioItem a, AudioItem b)
	{
		return a == b || (a != null && a.sameTrack(b));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
