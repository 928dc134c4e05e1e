/*
 * Lazily builds one T from the argument given to the first getInstance call, using double-checked
 * locking on a volatile field, so arguments on later calls are ignored.
 */
package com.valtavia.app.aquastar.data

open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                // Once instance is set, creator is never needed again, so dropping it releases
                // whatever it captured.
                creator = null
                created
            }
        }
    }
}
