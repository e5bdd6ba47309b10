package com.rentevan.sound.bean;

import android.os.Message;

import java.io.Serializable;

/**
 * Holds a reference to one Message; it is stored, not copied. A Message is not Serializable, so
 * it is not written when this is serialized and reads back as null.
 */
public class SoundMessage implements Serializable{
    private transient Message mMessage;

    public SoundMessage(Message message) {
        this.mMessage = message;
    }

    public Message getMessage() {
        return mMessage;
    }

    public void setMessage(Message message) {
        this.mMessage = message;
    }
}
