package com.norsarel.orderman.communicationservices.conversation;

import android.util.Log;

import com.norsarel.orderman.communicationservices.CommSession;
import com.norsarel.orderman.communicationservices.Message;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A communication session with the OrderMan server that allows message exchange. This class allows
 * sending and receiving arbitrary pairs of messages, known as requests and responses.
 */
public class Conversation
{
  public interface Handler
  {
    /**
     * Called when a plain message (a message that is not part of a request/response pair) is
     * received from the OrderMan server.
     */
    void onPlainMessageReceived(Message message);

    /**
     * Called when a request is received from the OrderMan server. The application answers it
     * by calling {@link IncomingRequest#reply(Message)}.
     * <p>
     *   This method is called from the session's message listener, so blocking here delays
     *   the handling of further incoming messages.
     * </p>
     */
    void onRequestReceived(IncomingRequest request);
  }

  // The maximum number of requests that can be waiting for a response at a time. If this limit is
  // reached due to requests timing out and never receiving responses, it will be impossible to
  // initiate new requests forever after.
  private static final int MAX_OUTSTANDING_REQUESTS = 63;

  private static final String TAG = Conversation.class.getSimpleName();

  private final CommSession session;
  private final Handler handler;

  // Map identifiers of currently in progress outgoing requests to their handlers. The Integer keys
  // present in this map always fall within the range [1, MAX_OUTSTANDING_REQUESTS].
  private final Map<Integer, OutgoingRequest.ResponseHandler> outstandingRequests =
      new HashMap<Integer, OutgoingRequest.ResponseHandler>();

  /**
   * The first byte's low 7 bits pick the route: 0 is a plain message, 1 to
   * MAX_OUTSTANDING_REQUESTS (63) answers one of our requests, and 64 to 127 is a request from the
   * server. The top bit is ignored.
   */
  private final CommSession.MessageListener messageListener = new CommSession.MessageListener()
  {
    @Override
    public void onMessageReceived(Message message)
    {
      try
      {
        byte[] data = message.getData();

        // An empty message has no header byte to route on. The exception goes to the catch below,
        // where it is logged and the message is dropped.
        if (data.length == 0)
        {
          throw new Exception("Invalid zero-length message received");
        }

        // Mask off the top bit to get the message identifier
        int messageId = data[0] & 0x7f;

        // The payload skips the header byte. For example, 5 bytes of data give a 4-byte payload
        // starting at offset 1.
        Message payload = new Message(data, 1, data.length - 1);

        if (messageId == 0)
        {
          handler.onPlainMessageReceived(payload);
        }
        else if (messageId <= MAX_OUTSTANDING_REQUESTS)
        {
          // Find the handler of the request corresponding to this response
          OutgoingRequest.ResponseHandler responseHandler;
          // This lock is shared with sendRequest, which adds entries from the sending thread.
          // Removing the entry frees the ID for reuse.
          synchronized (outstandingRequests)
          {
            responseHandler = outstandingRequests.remove(messageId);
          }

          if (responseHandler != null)
          {
            // The handler runs outside the lock, so a slow handler does not hold up threads
            // sending new requests.
            responseHandler.onResponseReceived(payload);
          }
          else
          {
            // A response whose ID has no pending entry, for example one already answered, is
            // logged and dropped. A request sent with a null handler also ends up here.
            throw new Exception("Unexpected message with ID " + messageId + " received");
          }
        }
        else
        {
          // The masked ID (64 to 127) becomes the header byte that sendReply echoes back.
          handler.onRequestReceived(new IncomingRequest(
              Conversation.this, (byte)messageId, payload));
        }
      }
      catch (Exception e)
      {
        // Exceptions from parsing and from the handlers are logged here and never reach the
        // session.
        Log.e(TAG, "Error handling incoming message", e);
      }
    }
  };

  /**
   * Creates a conversation on top of the given session and registers itself as the session's
   * message listener.
   *
   * @param session The session to the OrderMan server. Must not be null.
   * @param handler The handler for incoming plain messages and requests. Must not be null.
   */
  public Conversation(CommSession session, Handler handler)
  {
    super();

    if (session == null)
    {
      throw new IllegalArgumentException("session is null");
    }
    if (handler == null)
    {
      throw new IllegalArgumentException("handler is null");
    }

    this.session = session;
    this.handler = handler;

    // messageListener is a field initializer, and both fields are assigned above, so the listener
    // is fully set up before it can fire.
    session.setMessageListener(this.messageListener);
  }

  private final boolean clientSide = true;

  /**
   * Counter used to generate a request ID, incremented as requests are sent.
   * Requests IDs are between 1 and MAX_OUTSTANDING_REQUESTS.
   * An ID is usable when it is not used by an outstanding request waiting for a response.
   */
  private int nextRequestId = 1;

  /**
   * Create a {@link OutgoingRequest} with the supplied binary data, which can then be
   * sent by calling through {@link OutgoingRequest#send(OutgoingRequest.ResponseHandler)}.
   *
   * @param message Data to send as a binary message
   *
   * @return The request, which can sent with {@link OutgoingRequest#send(OutgoingRequest.ResponseHandler)}
   */
  public OutgoingRequest createRequest(byte[] message)
  {
    return createRequest(new Message(message));
  }

  /**
   * Create a {@link OutgoingRequest} with the supplied {@link Message}, which can then be
   * sent by calling through {@link OutgoingRequest#send(OutgoingRequest.ResponseHandler)}.
   *
   * @param message Message to send
   *
   * @return The request, which can be sent with {@link OutgoingRequest#send(OutgoingRequest.ResponseHandler)}
   */
  public OutgoingRequest createRequest(Message message)
  {
    return new OutgoingRequest(this, message);
  }

  /**
   * Send a {@link Message}, passing no handler for a response.
   *
   * @param message Message to send
   *
   * @throws IOException If the message could not be sent (for example, the
   * connection is closed)
   */
  public void sendPlainMessage(Message message)
    throws IOException
  {
    // Header byte 0 marks a plain message. For example, 3 data bytes become the 4-byte frame [0,
    // d0, d1, d2].
    byte[] requestData = new byte[1 + message.getData().length];

    requestData[0] = 0;

    System.arraycopy(message.getData(), 0, requestData, 1, message.getData().length);

    session.send(requestData);
  }

  /**
   * Send a plain message with the supplied data, constructing a
   * {@link Message} from it similar to calling
   * {@link #sendPlainMessage(com.norsarel.orderman.communicationservices.Message)} with
   * {@code new Message(data)}.
   *
   * @param data The data to send
   *
   * @throws IOException If the message could not be sent (for example, the
   * connection is closed)
   */
  public void sendPlainMessage(byte[] data)
    throws IOException
  {
    sendPlainMessage(new Message(data));
  }

  /**
   * Package protected method thats adds a request ID the supplied
   * {@link OutgoingRequest}, prior to sending it.
   *
   * @param message The request to send
   *
   * @throws IOException If the message could not be sent (for example, the
   * connection is closed)
   */
  void sendRequest(Message message, OutgoingRequest.ResponseHandler responseHandler)
    throws IOException
  {
    int requestId;

    // The ID is chosen and reserved under one lock, so two sending threads can never get the same
    // ID.
    synchronized(outstandingRequests)
    {
      requestId = getNextRequestId();

      // The handler is registered before sending, so a response that arrives quickly still finds
      // it.
      outstandingRequests.put(requestId, responseHandler);
    }

    byte[] requestData = new byte[1 + message.getData().length];

    // requestId is at most 63, so it fits in the low 7 bits with the top bit clear.
    requestData[0] = (byte)requestId;

    System.arraycopy(message.getData(), 0, requestData, 1, message.getData().length);

    try
    {
      session.send(requestData);
    }
    catch (IOException e)
    {
      // A request that was never sent gets no response, so its ID is freed again.
      synchronized(outstandingRequests)
      {
        outstandingRequests.remove(requestId);
      }
      throw e;
    }
  }

  /**
   * Package protected method that sends replies back to the OrderMan server.
   * This method is called by the {@link IncomingRequest}.
   *
   * @param message Response to the request
   * @param requestIdAndType The request's ID and request type which the reply is being sent for
   *
   * @throws IOException If the connection fails (for example, because it is not connected)
   */
  void sendReply(Message message, byte requestIdAndType)
    throws IOException
  {
    byte[] requestData = new byte[1 + message.getData().length];

    // The request's header byte is returned unchanged so the server can match this reply to its
    // request.
    requestData[0] = requestIdAndType;

    System.arraycopy(message.getData(), 0, requestData, 1, message.getData().length);

    session.send(requestData);
  }

  /**
   * The ID wraps from 63 to (64 % 64) = 0, which is then bumped to 1. The cycle is 1..63.
   */
  private void incrementNextRequestId()
  {
    // wrap around and skip zero, so the ID stays between 1 and MAX_OUTSTANDING_REQUESTS
    this.nextRequestId = (this.nextRequestId + 1) % (MAX_OUTSTANDING_REQUESTS + 1);
    if (this.nextRequestId == 0)
    {
      this.nextRequestId = 1;
    }
  }

  /**
   * Returns a usable ID of an outstanding request.
   * This may reuse query number of outstanding request already responded.
   *
   * @pre outstandingRequests synchronized
   *
   * @return the next available request ID.
   * @throws IOException if there is no available request ID
   *                     due to too many outstanding requests.
   */
  private int getNextRequestId() throws IOException
  {
    // Keys lie in [1, 63]. A size below 63 therefore guarantees a free ID, so the loop below
    // always ends.
    if (this.outstandingRequests.size() >= MAX_OUTSTANDING_REQUESTS)
    {
      throw new IOException("Too many outstanding requests! Your application has too many unanswered requests.");
    }

    // IDs still waiting for a response are skipped. This takes at most 62 steps.
    while(this.outstandingRequests.containsKey(this.nextRequestId))
    {
      this.incrementNextRequestId();
    }

    int requestId = this.nextRequestId;

    // Advancing past the returned ID makes the next call start on a different ID rather than
    // reusing this one right away.
    this.incrementNextRequestId();

    return requestId;
  }
}
