package com.lanmenix.RSEngine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes a resource container by file name, start offset and size; Parcelable so it can travel
 * in Intents and Bundles.
 */
public class ResourceContainerInfo implements Parcelable {

    private String mContainerFileName;
    private int mStartOffset;
    private int mSize;

    public static final Creator<ResourceContainerInfo> CREATOR = new Creator<ResourceContainerInfo>() {
        /**
         * Creates the container type defined by this creator using the
         * parcel object
         *
         * @param parcel
         * The parcel
         * @return The ResourceContainerInfo
         */
        public ResourceContainerInfo createFromParcel(Parcel parcel) {
            return new ResourceContainerInfo(parcel);
        }

        /**
         * Creates new ResourceContainerInfo array
         *
         * @param size
         * The size of the array
         * @return The new ResourceContainerInfo array
         */
        public ResourceContainerInfo[] newArray(int size) {
            return new ResourceContainerInfo[size];
        }
    };

    /**
     * Retrieves data from the supplied parcel to initialize the new object
     *
     * @param in
     * The parcel from which to get the data
     */
    private ResourceContainerInfo(Parcel in) {
        // Must read in the order writeToParcel writes: name, offset, size.
        mContainerFileName = in.readString();
        mStartOffset = in.readInt();
        mSize = in.readInt();
    }

    /**
     * Constructs an instance of ResourceContainerInfo with the supplied
     * information
     *
     * @param containerFileName
     * The resource container file name
     * @param startOffset
     * The start offset in the file
     * @param size
     * The container file size
     */
    public ResourceContainerInfo(String containerFileName, int startOffset, int size) {
        mContainerFileName = containerFileName;
        mStartOffset = startOffset;
        mSize = size;
    }

    /**
     * Returns a bitmask indicating the set of special object types
     *
     * @return a bitmask indicating the set of special object types
     */
    @Override
    public int describeContents() {
        // 0 because none of the fields is a file descriptor.
        return 0;
    }

    /**
     * Obtains the resource container file name
     *
     * @return The resource container file name
     */
    public String getContainerFileName() {
        return mContainerFileName;
    }

    /**
     * Obtains the resource container file size
     *
     * @return The resource container file size
     */
    public int getContainerSize() {
        return mSize;
    }

    /**
     * Obtains the resource start offset in container file
     *
     * @return The resource start offset in container file
     */
    public int getContainerStartOffset() {
        return mStartOffset;
    }

    /**
     * Writes ResourceContainerInfo to the supplied parcel
     *
     * @param dest
     * The destination parcel
     * @param flags
     * The parcel flags to be used
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // This order defines the parcel layout; change it together with the parcel constructor.
        dest.writeString(mContainerFileName);
        dest.writeInt(mStartOffset);
        dest.writeInt(mSize);
    }

}
