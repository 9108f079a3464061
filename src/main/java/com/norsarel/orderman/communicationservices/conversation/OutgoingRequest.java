package com.norsarel.orderman.communicationservices.conversation;

import com.norsarel.orderman.communicationservices.Message;

import java.io.IOException;

/**
 * Contains a single message that is sent via {@link Conversation}. Messages of this type
 * generally have a request-response style pattern, whereby a request is sent to the OrderMan
 * server causing a response to be received.
 *
 * <p>A new request can be created from a given conversation by
 * {@link Conversation#createRequest(com.norsarel.orderman.communicationservices.Message)}.</p>
 *
 * @see Conversation
 */
public class OutgoingRequest
{
  /**
   * Listener used to handle the response from the OrderMan server after a
   * {@link OutgoingRequest} has been sent.
   */
  public interface ResponseHandler
  {
    /**
     * Called when the response to the request is received. This callback is invoked from the
     * session's message listener, so it should not block or otherwise perform long-running
     * operations.
     *
     * @param response Message received as a response
     */
    void onResponseReceived(Message response);
  }

  private final Conversation conversation;
  private final Message message;

  /**
   * This constructor is package-private. Callers obtain instances through
   * Conversation.createRequest.
   */
  OutgoingRequest(Conversation conv, Message msg)
  {
    this.conversation = conv;
    this.message = msg;
  }

  /**
   * Send this request. The response will be passed to the supplied {@link ResponseHandler}.
   *
   * @param handler The handler to process the response to the request
   * @throws IOException If the request could not be sent (for example, if the connection
   * is closed)
   */
  public void send(ResponseHandler handler)
    throws IOException
  {
    // Each call reserves a fresh ID. Sending the same request twice leaves two pending entries,
    // each with its own response.
    this.conversation.sendRequest(this.message, handler);
  }

  /**
   * Get the message associated to this request exchange.
   * @return the message
   */
  public Message getMessage()
  {
    return message;
  }

}
