/*
 * Holds a feed article as an int id and eight public strings and moves it through a Parcel.
 * writeToParcel writes the int and then the strings in a fixed order, and CREATOR hands the Parcel
 * to the private constructor, which reads them back in that same order.
 */
package com.dravanix.soshihouse.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One feed article, as ArticleListFactory reads it. Parcelable so it travels in an Intent extra
 * and in a Bundle's parcelable list.
 */
public class Article implements Parcelable 
{
	public int article_id;
	public String title;
	public String content;
	public String image;
	public String description;
	public String permalink;
	public String pubdate;
	public String youtube;
	public String publisher;

	public Article() 
	{
	}

	private Article(Parcel in) 
	{
		// The reads must follow writeToParcel field for field. A new field has to be added at the
		// same position in both, or every later string lands in the wrong field.
		article_id = in.readInt();
		title = in.readString();
		content = in.readString();
		image = in.readString();
		description = in.readString();
		permalink = in.readString();
		pubdate = in.readString();
		youtube = in.readString();
		publisher = in.readString();
	}

	@Override
	public int describeContents() 
	{
		// Nothing written here is a file descriptor, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(article_id);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(image);
		dest.writeString(description);
		dest.writeString(permalink);
		dest.writeString(pubdate);
		dest.writeString(youtube);
		dest.writeString(publisher);
	}

	public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() 
	{
		public Article createFromParcel(Parcel in) 
		{
			return new Article(in);
		}

		public Article[] newArray(int size) 
		{
			return new Article[size];
		}
	};
}
