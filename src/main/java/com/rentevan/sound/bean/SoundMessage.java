package com.rentevan.sound.bean;

import android.os.Message;

import java.io.Serializable;

/**
 * Holds a reference to one Message; it is stored, not copied.
 */
public class SoundMessage implements Serializable{
    private Message mMessage;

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
