// Stand-in for the RongCloud message content base type (the only content used is io.rong.message.TextMessage).
package io.rong.imlib.model;

public abstract class MessageContent {
}
