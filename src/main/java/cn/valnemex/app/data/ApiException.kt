/*
 * IOException subtype built from a message alone, so IOException handlers catch it too.
 */
package cn.valnemex.app.data

import java.io.IOException

class ApiException(message: String) : IOException(message)
