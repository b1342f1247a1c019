// Stand-in for the push service's client SDK, which is not part of this code: it hands out this
// device's registration id (made once, kept in the app's private storage) and sends nothing.
package push

import android.content.Context
import java.util.UUID

object PushClient {
    fun register(ctx: Context): String {
        val sp = ctx.getSharedPreferences("push-client", Context.MODE_PRIVATE)
        return sp.getString("id", null) ?: UUID.randomUUID().toString().also { sp.edit().putString("id", it).apply() }
    }
}
