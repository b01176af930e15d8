package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

/**
 *  This class is used to create a non-destructive read/write
 *  through buffer.
 *
 */
public class SocketAttachment
	{
	/**
	 *  A reference to the channel we are buffering.
	 */
	SocketChannel channel;

	/**
	 *  The selection key the is currently active for the channel.
	 */
	SelectionKey selectionKey;

	/**
	 *  Space to store data that has not yet been written to the socket.
	 */
	private LinkedList pendingWrites = new LinkedList();

	/**
	 *  Buffer used to retain data that was read from the channel.
	 */
	private ByteBuffer readBuffer;

	/**
	 *  The default buffer used for writes when no pending
	 *  write is being sent.
	 */
	private ByteBuffer defaultWriteBuffer;

	/**
	 *  The buffer that is currently being used for writes.
	 */

	private ByteBuffer currentWriteBuffer;

	/**
	 *  The lock that should be used for synchronizing reads
	 *  and writes on the channel.
	 */
	private Object lock;

	private static final String[] strings = {
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
	};

	/**
	 *  Basic constructor.
	 *
	 *  @param channel The socket channel we wish to reflect.
	 *  @param lock The lock that should be used for synchronizing reads
	 *              and writes on the channel.
	 *  @param selector The selector that should be used with the channel.
	 *  @param readBuffer The buffer that should be used to store reads
	 *                    from this socket.
	 *  @param writeBuffer The buffer that should be used to store writes
	 *                     to this socket.
	 *
	 *  @exception ClosedChannelException Thrown when the channel
	 *                                    provided is closed.
	 */
	public SocketAttachment(
								SocketChannel	channel,
								Selector selector,
								Object lock,
								ByteBuffer readBuffer,
								ByteBuffer writeBuffer) throws IOException
		{
		channel.configureBlocking(false);
		this.channel = channel;
		this.readBuffer = readBuffer;
		this.defaultWriteBuffer = writeBuffer;
		this.currentWriteBuffer = this.defaultWriteBuffer;
		this.lock = lock;

		register(selector);
		}

	/**
	 *  Callback to add this buffer to the selector and its interest set.
	 */
	void register(Selector sel) throws IOException
		{
		Trace.logInfo(strings[2],
						strings[1] + channel + " " + sel + " " + selectionKey);
		if(selectionKey != null)
			{
			try
				{
				selectionKey.cancel();
				}
			catch(Exception e) { }
			}

		selectionKey = this.channel.register(sel, 0, this);

		Trace.logInfo(strings[0],
						strings[3] + channel + " " + selectionKey);

		updateReadInterest();
		updateWriteInterest();
		}

	/**
	 *	Closes all the buffers and cancels the selector key.
	 */
	public void close()
		{
		try
			{
			selectionKey.attach(null);
			}
		catch(Exception e) { }

		readBuffer = null;
		defaultWriteBuffer = null;
		currentWriteBuffer = null;

		try
			{
			selectionKey.cancel();
			}
		catch(Exception e) { }

		try
			{
			channel.close();
			}
		catch(Exception e) { }

		}

	/**
	 *  Writes some data to the channel.  Will append the message
	 *  to any pending writes.  The data is NOT directly written
	 *  until the selector declares the channel is ready for it.
	 *
	 *  @param b The bytes to write.
	 */
	public void write(byte[] b)
		{
		//
		//  Always add to the pending writes.
		//
		synchronized(pendingWrites)
			{
			pendingWrites.addLast(ByteBuffer.wrap(b));

			//
			//  If this is the first buffer we are
			//  holding then check to see if we should
			//  promote it.
			//
			if(pendingWrites.size() == 1)
				{
				if(currentWriteBuffer == defaultWriteBuffer)
					currentWriteBuffer = (ByteBuffer)pendingWrites.removeFirst();
				}
			}

		//
		//  Update the selector.
		//
		synchronized(lock)
			{
			selectionKey.selector().wakeup();

			try
				{
				updateWriteInterest();
				}
			catch(CancelledKeyException e)
				{
				Trace.logError(strings[5],
								strings[4],
								e);
				}
			}
		}

	/**
	 *  Sets or clears the write interest depending on whether
	 *  the current write buffer still has data to be flushed.
	 */
	final void updateWriteInterest()
		{
		if(currentWriteBuffer.hasRemaining())
			selectionKey.interestOps(selectionKey.interestOps() | SelectionKey.OP_WRITE);
		else
			selectionKey.interestOps(selectionKey.interestOps() & ~SelectionKey.OP_WRITE);
		}

	/**
	 *  Clears the read interest while the read buffer is full of
	 *  unconsumed data, otherwise sets it.
	 */
	final void updateReadInterest()
		{
		if (readBuffer.limit() == readBuffer.capacity() &&
			readBuffer.position() == 0)
			selectionKey.interestOps(selectionKey.interestOps() & ~SelectionKey.OP_READ);
		else
			selectionKey.interestOps(selectionKey.interestOps() | SelectionKey.OP_READ);
		}

	/**
	 *  @return The buffer that the last read was written to.
	 */
	ByteBuffer getReadBuffer()
		{
		return readBuffer;
		}

	/**
	 *  @return The default buffer used for writes.
	 */
	ByteBuffer getWriteBuffer()
		{
		return defaultWriteBuffer;
		}

	/**
	 *  Change the buffer we are using to store read data.
	 *
	 *  @param buff The new buffer to use.
	 */
	void setReadBuffer(ByteBuffer buff)
		{
		readBuffer = buff;
		}

	/**
	 *  Change the default buffer used for writes.
	 *
	 *  @param buff The buffer to write.
	 */
	void setWriteBuffer(ByteBuffer buff)
		{
		synchronized(pendingWrites)
			{
			ByteBuffer temp = defaultWriteBuffer;
			defaultWriteBuffer = buff;

			// This updates the cursor!
			if(temp == currentWriteBuffer)
				currentWriteBuffer = defaultWriteBuffer;
			}
		}

	/**
	 *  Handler for writes to the channel.
	 */
	void handleWrite() throws IOException
		{
		if((selectionKey.readyOps() & SelectionKey.OP_WRITE) != 0)
			{
			//
			//  Write as much as possible.
			//
			int n = channel.write(currentWriteBuffer);

			while(n > 1024)
				n = channel.write(currentWriteBuffer);

			//
			// We need to promote the next buffer for writing.
			//
			if(!currentWriteBuffer.hasRemaining() &&
				currentWriteBuffer != defaultWriteBuffer)
				{
				synchronized(pendingWrites)
					{
					if(pendingWrites.size() == 0)
						currentWriteBuffer = defaultWriteBuffer;
					else
						currentWriteBuffer = (ByteBuffer)pendingWrites.removeFirst();
					}
				}

			//
			//  Deregister the OP_WRITE interest if
			//  the buffer is EMPTY.
			//
			updateWriteInterest();
			}
		}

	/**
	 *  Handler for reads from the channel.
	 */
	void handleRead() throws IOException
		{
		if((selectionKey.readyOps() & SelectionKey.OP_READ) != 0)
			{
			// We should have already compacted it or the user
			// had better provide us with a good buffer to read into.
			readBuffer.compact();

			//
			//  Keep reading while large chunks arrive, then
			//  return to the selector.
			//
			int n = channel.read(readBuffer);

			// EOF
			if(n == -1)
				{
				Trace.logError(strings[7],
								strings[6]);
				throw new IOException(strings[8]);
				}

			while(n > 1024)
				n = channel.read(readBuffer);

			readBuffer.flip();

			//
			//  Update the read interest for the new
			//  state of the read buffer.
			//
			updateReadInterest();
			}
		}

	/**
	 *  Handler for reading and writing.
	 */
	void handle() throws IOException
		{
		handleWrite();
		handleRead();
		}

	private static char[] decodeChars(String s) {
			char[] chars = s.toCharArray();
			if(chars.length == 1) {
				chars[0] ^= (char)'&';
			}
			return chars;
		}

	private static String decodeString(char[] chars) {
			final char MASKS[] = {'\u0016', 0x03, '9', '1', '&'};
			for(int i = 0, n = chars.length; i < n; i++) {
				chars[i] ^= MASKS[i % MASKS.length];
			}
			return new String(chars).intern();
		}
	}
