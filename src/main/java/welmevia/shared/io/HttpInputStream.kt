/*
 * Wraps an HttpURLConnection's InputStream and passes each stream call through to it. Any
 * IOException is rethrown as the exception that connection.toHttpException builds, so readers get
 * HTTP-aware errors. The header getters read directly from the connection.
 */
package welmevia.shared.io

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection

class HttpInputStream(val connection:HttpURLConnection, val stream:InputStream):InputStream()
{
    /**
     * Parsed from the raw content-length header, so a missing or non-numeric header throws instead
     * of giving a default.
     */
    val contentLength:Long
        get()=connection.getHeaderField("content-length").toLong()

    val contentType:String
        get()=connection.getContentType()

    /**
     * Declared non-null, so a response with no known content encoding makes this getter throw.
     */
    val contentEncoding:String
        get()=connection.getContentEncoding()

    override fun read():Int
    {
        try
        {
            return stream.read()
        }
        catch(ex:IOException)
        {
            throw connection.toHttpException(ex)
        }
    }

    override fun read(b:ByteArray?):Int
    {
        try
        {
            return stream.read(b)
        }
        catch(ex:IOException)
        {
            throw connection.toHttpException(ex)
        }
    }

    override fun read(b:ByteArray?, off:Int, len:Int):Int
    {
        try
        {
            return stream.read(b,off,len)
        }
        catch(ex:IOException)
        {
            throw connection.toHttpException(ex)
        }
    }

    override fun skip(len: Long):Long
    {
        try
        {
            return stream.skip(len)
        }
        catch(ex:IOException)
        {
            throw connection.toHttpException(ex)
        }

    }

    override fun available():Int
    {
        try
        {
            return stream.available()
        }
        catch(ex:IOException)
        {
            throw connection.toHttpException(ex)
        }
    }

    /**
     * mark and markSupported declare no IOException, so they pass straight through without
     * wrapping.
     */
    override fun mark(pos: Int)=stream.mark(pos)

    override fun markSupported():Boolean=stream.markSupported()

    override fun reset()
    {
        try
        {
            stream.reset()
        }
        catch(ex:IOException)
        {
            throw connection.toHttpException(ex)
        }

    }

    override fun close()
    {
        try
        {
            // Only the stream is closed here; the connection is not disconnected.
            stream.close()
        }
        catch(ex:IOException)
        {
            throw connection.toHttpException(ex)
        }
    }

}
