/*
 * Acts as a log filter that buffers ice4j messages between startBuffering and flushBuffer, which
 * writes them all at error level. stopBuffering discards them instead. test never filters anything
 * out.
 */
package com.inet.cowork.calls.server.sfu;

import com.inet.logging.LogLevel;
import com.inet.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;

import javax.annotation.Nonnull;

class IceLogCollector implements BiPredicate
{

	private final Logger logger;

	private List<Object> buffer;

	IceLogCollector( @Nonnull Logger logger )
	{
		this.logger = logger;
	}

	public boolean bufferLog( LogLevel logLevel, Object msg )
	{
		// The field is read once because another thread may set it to null meanwhile.
		List<Object> currentBuffer = buffer;
		if( currentBuffer != null )
		{
			currentBuffer.add( msg );
		}
		// do not filter
		return false;
	}

	void startBuffering()
	{
		buffer = Collections.synchronizedList( new ArrayList<>() );
	}

	void stopBuffering()
	{
		buffer = null;
	}

	void flushBuffer()
	{
		List<Object> currentBuffer = buffer;
		if( currentBuffer != null )
		{
			buffer = null;
			for( Object msg : currentBuffer )
			{
				logger.error( msg );
			}
		}
	}

	@Override
	public boolean test( Object level, Object msg )
	{
		return bufferLog( (LogLevel)level, msg );
	}


}
