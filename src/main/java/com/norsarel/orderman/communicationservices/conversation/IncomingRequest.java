package com.norsarel.orderman.communicationservices.conversation;

import com.norsarel.orderman.communicationservices.Message;

import java.io.IOException;

/**
 * Used to respond to a request from the OrderMan server.
 */
public class IncomingRequest
{
  private final Conversation conversation;
  /**
   * This is the received header byte, echoed in the reply. When it comes from the message listener
   * it lies in 64 to 127.
   */
  private final byte messageId;
  private final Message message;
  /**
   * This field keeps a track of whether the reply has already been sent.
   */
  private boolean replySent;

  /**
   * Initialise with the {@link Conversation} the request arrived on, its identifier
   * and the received {@link Message}.
   */
  IncomingRequest(Conversation conv, byte requestIdAndType, Message msg)
  {
    this.conversation = conv;
    this.messageId = requestIdAndType;
    this.message = msg;
  }

  /**
   * Gets the {@link Message} associated with the request.
   *
   * @return The message
   */
  public Message getMessage()
  {
    return message;
  }

  /**
   * Replies to the OrderMan Server with the supplied {@link Message}.
   *
   * <p>This method can only be called once. Calling it again after a reply was sent
   * throws an {@link IllegalStateException}.</p>
   *
   * @param message The response
   *
   * @throws IOException If the message could not be sent (for example, if the
   * connected is closed)
   */
  public synchronized void reply(Message message)
    throws IOException
  {
    // The method is synchronized so two concurrent calls cannot both pass this check.
    if (replySent)
    {
      throw new IllegalStateException("Reply already sent!");
    }

    this.conversation.sendReply(message, messageId);
    // This flag is set only after the send succeeds, so a reply that failed with IOException can
    // be retried.
    replySent = true;
  }

  /**
   * Replies to the OrderMan server with the supplied data, internally constructing a
   * new {@link Message} and calling {@link #reply(Message)}.
   *
   * <p>This method can only be called once. Calling it again after a reply was sent
   * throws an {@link IllegalStateException}.</p>
   *
   * @param data Bytes to construct the response from
   *
   * @throws IOException If the message could not be sent (for example, if the
   * connected is closed)
   */
  public void reply(final byte[ ] data) throws IOException
  {
    // This goes through the synchronized overload, so the once-only rule also applies here.
    reply(new Message(data));
  }

}
