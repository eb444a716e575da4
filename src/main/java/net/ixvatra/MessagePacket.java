/*
 * Carries one bus message: a Builder collects the code, two int arguments, payload, page id and
 * connection type, and the constructor copies them and builds an Android Message from them once.
 * ConnectionManager switches on messageCode and connectionType and passes the Message to handlers.
 */
package net.ixvatra;

import android.os.Bundle;
import android.os.Message;

public class MessagePacket {


    public int messageCode;
    public int argTwo;
    public int argOne;
    public Object payload;
    public Message message;
    public int pageId;
    public int connectionType;

    public MessagePacket(Builder builder) {
        connectionType = builder.connectionType;
        messageCode = builder.messageCode;
        argTwo = builder.argTwo;

        argOne = builder.argOne;

        payload = builder.payload;

        pageId = builder.pageId;


        // The Message is filled only here, so later changes to the public fields do not reach it,
        // and connectionType is never put into it.
        message = new Message();

        message.obj = payload;
        message.arg1 = argOne;
        message.arg2 = argTwo;
        message.what = messageCode;

        Bundle bundle = new Bundle();

        // Message has no field for a page id, so it goes in the data Bundle.
        bundle.putInt("pageId", pageId);

        message.setData(bundle);
    }


    /**
     * Unset fields stay 0 or null; a connectionType of 0 reaches ConnectionManager's default
     * dispatch branch.
     */
    public static class Builder {
        public int messageCode;
        public int argTwo;

        public int argOne;

        public Object

                payload;

        public int connectionType;

        public int pageId;

        public Builder setArgOne(int argOne) {
            this.argOne = argOne;
            return this;
        }

        public Builder setArgTwo(int argTwo) {
            this.argTwo = argTwo;
            return this;
        }

        public Builder setPageId(int pageId) {
            this.pageId = pageId;
            return this;
        }

        public Builder setMessageCode(int messageCode) {
            this.messageCode = messageCode;
            return this;
        }

        public Builder setConnectionType(int connectionType) {
            this.connectionType = connectionType;
            return this;
        }

        public Builder setPayload(Object payload) {
            this.payload = payload;
            return this;
        }


        public MessagePacket build() {
            return new MessagePacket(this);

        }

    }

}
