/*
 * Static helper returning an element's first index in a list, or -1.
 */
package b.a

class k : j() {

    companion object {

        @JvmStatic
        fun <T> a(receiver: List<T>, element: T) = receiver.indexOf(element)
    }
}
