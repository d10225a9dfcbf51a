// Stand-in for the RongCloud conversation type: only chat rooms are used.
package io.rong.imlib.model;

public class Conversation {
    /**
     * RongCloud also has private, group and other conversation types.
     */
    public enum ConversationType {
        CHATROOM
    }
}
