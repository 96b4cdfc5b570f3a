package welmevia.shared.io

import java.io.IOException

/**
 * An IOException that also carries an HTTP status code and an optional cause.
 */
class HttpException(val status:Int, message:String, ex:Exception? = null):IOException(message, ex)
{
}
