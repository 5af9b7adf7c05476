/*
 * Function that ignores its argument and always returns null.
 */
package com.norvetro.ui

private object ServerItemNullKey : (Any?) -> Any?  {
    override fun invoke(it: Any?): Nothing?  = null
}
