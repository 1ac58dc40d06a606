package rf.zapisatsya.aika.client

import com.facebook.react.bridge.Promise
import java.lang.reflect.Proxy

/** The host's part: a Promise that hands each call (method name, arguments) to [onCall]. */
fun promise(onCall: (String, List<Any?>) -> Unit): Promise =
  Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
    onCall(method.name, args?.toList() ?: emptyList())
    null
  } as Promise
