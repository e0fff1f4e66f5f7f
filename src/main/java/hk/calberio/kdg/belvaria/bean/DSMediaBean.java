/*
 * Holds the data for one media item: ids, links, status flags, a type code, file name, cover,
 * duration, a thumbnail and a LocalMedia object, as a mutable bean that can be passed between
 * Android components as a Parcelable. writeToParcel writes every field in a fixed order, and the
 * protected Parcel constructor reads them back in that same order. CREATOR calls that constructor
 * to rebuild instances and makes typed arrays. The getters and setters store and return fields as
 * given, with no checks.
 */
package hk.calberio.kdg.belvaria.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.luck.picture.lib.entity.LocalMedia;

public class DSMediaBean implements Parcelable {
    private String id;
    private String url;
    private boolean deleted;
    private boolean cover;
    private boolean collected;
    private boolean defaultCover;
    private int dataType;
    private String fileName;
    private String coverImg;
    private String duration;
    private int coverFlagNum;
    /**
     * This is the only field held as a nested Parcelable and not as a primitive or string, so it
     * is written last and read with its own class loader.
     */
    private LocalMedia localMedia;
    private String downUrl;
    private String thumbnail;

    public DSMediaBean() {
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLocalMedia(LocalMedia localMedia) {
        this.localMedia = localMedia;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getCoverFlagNum() {
        return coverFlagNum;
    }

    public String getCoverImg() {
        return coverImg;
    }

    public int getDataType() {
        return dataType;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public String getDuration() {
        return duration;
    }

    public String getFileName() {
        return fileName;
    }

    public String getId() {
        return id;
    }

    public LocalMedia getLocalMedia() {
        return localMedia;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public boolean isCollected() {
        return collected;
    }

    public boolean isCover() {
        return cover;
    }

    public boolean isDefaultCover() {
        return defaultCover;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    public void setCoverFlagNum(int coverFlagNum) {
        this.coverFlagNum = coverFlagNum;
    }

    public void setCoverImg(String coverImg) {
        this.coverImg = coverImg;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setDefaultCover(boolean defaultCover) {
        this.defaultCover = defaultCover;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        // The labels differ from the field names: deleted prints as isDelete, cover as isCover and
        // collected as isCollect. Null string fields print inside quotes, for example id='null'.
        return "DSMediaBean{" +
                "id='" + id + '\'' +
                ", url='" + url + '\'' +
                ", isDelete=" + deleted +
                ", isCover=" + cover +
                ", isCollect=" + collected +
                ", isDefaultCover=" + defaultCover +
                ", dataType=" + dataType +
                ", fileName='" + fileName + '\'' +
                ", coverImg='" + coverImg + '\'' +
                ", duration='" + duration + '\'' +
                ", coverFlagNum=" + coverFlagNum +
                ", localMedia=" + localMedia +
                ", downUrl='" + downUrl + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                '}';
    }


    @Override
    public int describeContents() {
        // 0 means no special contents, such as file descriptors, are flagged for this object.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is a contract with the constructor below. Adding or moving a field in
        // only one of the two places shifts every later read, and values end up in the wrong
        // fields.
        dest.writeString(this.id);
        dest.writeString(this.url);
        // Each boolean takes one byte, 1 for true and 0 for false. The reader treats any nonzero
        // byte as true.
        dest.writeByte(this.deleted ? (byte) 1 : (byte) 0);
        dest.writeByte(this.cover ? (byte) 1 : (byte) 0);
        dest.writeByte(this.collected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.defaultCover ? (byte) 1 : (byte) 0);
        dest.writeInt(this.dataType);
        dest.writeString(this.fileName);
        dest.writeString(this.coverImg);
        dest.writeString(this.duration);
        dest.writeInt(this.coverFlagNum);
        dest.writeString(this.downUrl);
        dest.writeString(this.thumbnail);
        // The flags from the caller are passed on to the nested LocalMedia write unchanged.
        dest.writeParcelable(this.localMedia, flags);
    }

    /**
     * Reads must follow writeToParcel exactly: two strings, four flag bytes, an int, three
     * strings, an int, two strings, then the LocalMedia.
     */
    protected DSMediaBean(Parcel in) {
        this.id = in.readString();
        this.url = in.readString();
        this.deleted = in.readByte() != 0;
        this.cover = in.readByte() != 0;
        this.collected = in.readByte() != 0;
        this.defaultCover = in.readByte() != 0;
        this.dataType = in.readInt();
        this.fileName = in.readString();
        this.coverImg = in.readString();
        this.duration = in.readString();
        this.coverFlagNum = in.readInt();
        this.downUrl = in.readString();
        this.thumbnail = in.readString();
        // LocalMedia's class loader lets the parcel locate LocalMedia's creator in the receiving
        // process.
        this.localMedia = in.readParcelable(LocalMedia.class.getClassLoader());
    }

    /**
     * Android looks for a public static field named CREATOR to unparcel this type, so the field
     * name must stay as it is.
     */
    public static final Parcelable.Creator<DSMediaBean> CREATOR = new Parcelable.Creator<DSMediaBean>() {
        @Override
        public DSMediaBean createFromParcel(Parcel source) {
            return new DSMediaBean(source);
        }

        @Override
        public DSMediaBean[] newArray(int size) {
            // The returned array has the requested length, and every slot starts as null.
            return new DSMediaBean[size];
        }
    };
}
