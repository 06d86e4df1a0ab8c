/*
 * Carries a file path and an integer state and copies them through an Android Parcel:
 * writeToParcel writes the path then the state, and CREATOR rebuilds an instance through the
 * private constructor, which reads them in that order.
 */
package com.quanolin.android.mobilesop.operations;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file attached to a document: its path and its state (0 new, 1 sent).
 */
public class ExtFileInfo implements Parcelable {

	private String filePath = "";
	private int fileState = 0;

	public ExtFileInfo() {
	}

	private ExtFileInfo(Parcel in) {
		// Reads must follow the write order in writeToParcel, string then int.
		filePath = in.readString();
		fileState = in.readInt();
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Boxes the int field, so the result is never null.
	 */
	public Integer getFileState() {
		return fileState;
	}

	public void setFileState(int fileState) {
		this.fileState = fileState;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(filePath);
		dest.writeInt(fileState);
	}

	public static final Parcelable.Creator<ExtFileInfo> CREATOR = new Parcelable.Creator<ExtFileInfo>() {
		public ExtFileInfo createFromParcel(Parcel in) {
			return new ExtFileInfo(in);
		}

		public ExtFileInfo[] newArray(int size) {
			return new ExtFileInfo[size];
		}
	};
}
