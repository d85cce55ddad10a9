/*
 * Static string comparison where two nulls are equal, null never equals a string, and ignoreCase
 * chooses case-insensitive matching.
 */
package b.c

class i : h() {

    companion object {

        @JvmStatic
        fun a(first: String?, second: String?, ignoreCase: Boolean): Boolean {
            if (first == null) {
                return second == null
            }

            return if (ignoreCase) {
                first.equals(second, ignoreCase = true)
            } else {
                first == second
            }
        }
    }
}
