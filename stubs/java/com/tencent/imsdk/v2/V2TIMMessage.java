// Stand-in for the Tencent IM SDK v2 (cannot be had here): one one-to-one message as held by the in-memory IM.
package com.tencent.imsdk.v2;

/**
 * Holds only text, custom or file content: the type constants also name image, sound, video,
 * location and face messages, but unlike the SDK's message it has no getters for those elements.
 */
public class V2TIMMessage implements Cloneable {
    public static final int V2TIM_ELEM_TYPE_NONE = 0;
    public static final int V2TIM_ELEM_TYPE_TEXT = 1;
    public static final int V2TIM_ELEM_TYPE_CUSTOM = 2;
    public static final int V2TIM_ELEM_TYPE_IMAGE = 3;
    public static final int V2TIM_ELEM_TYPE_SOUND = 4;
    public static final int V2TIM_ELEM_TYPE_VIDEO = 5;
    public static final int V2TIM_ELEM_TYPE_FILE = 6;
    public static final int V2TIM_ELEM_TYPE_LOCATION = 7;
    public static final int V2TIM_ELEM_TYPE_FACE = 8;
    public static final int V2TIM_PRIORITY_DEFAULT = 0;

    final int elemType;
    V2TIMTextElem textElem;
    V2TIMCustomElem customElem;
    V2TIMFileElem fileElem;
    String msgID;
    String sender;
    /** The other party of the conversation the message is kept in. */
    String userID;
    boolean self;
    long timestamp;
    String cloudCustomData;
    V2TIMOfflinePushInfo offlinePushInfo = new V2TIMOfflinePushInfo();

    V2TIMMessage(int elemType) {
        this.elemType = elemType;
    }

    V2TIMMessage copy() {
        try {
            return (V2TIMMessage) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String getMsgID() {
        return msgID;
    }

    public String getSender() {
        return sender;
    }

    public String getUserID() {
        return userID;
    }

    public boolean isSelf() {
        return self;
    }

    /** Seconds since the epoch. */
    public long getTimestamp() {
        return timestamp;
    }

    public int getElemType() {
        return elemType;
    }

    public V2TIMTextElem getTextElem() {
        return textElem;
    }

    public V2TIMCustomElem getCustomElem() {
        return customElem;
    }

    public V2TIMFileElem getFileElem() {
        return fileElem;
    }

    public String getCloudCustomData() {
        return cloudCustomData;
    }

    public void setCloudCustomData(String data) {
        this.cloudCustomData = data;
    }

    public V2TIMOfflinePushInfo getOfflinePushInfo() {
        return offlinePushInfo;
    }
}
