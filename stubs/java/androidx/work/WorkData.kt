@file:JvmName("DataKt")

package androidx.work

/**
 * Stand-in for androidx.work (see Data): builds the input data of a work request from pairs.
 */
fun workDataOf(vararg pairs: Pair<String, Any?>): Data = Data(mapOf(*pairs))
