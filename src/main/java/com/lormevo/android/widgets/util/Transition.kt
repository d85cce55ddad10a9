/*
 * Maps each activity slide direction to the integer code stored in intent extras.
 */
package com.lormevo.android.widgets.util

enum class Transition private constructor(val code: Int) {

    LEFT_RIGHT(0),
    RIGHT_LEFT(2),
    UP_DOWN(3);

    companion object {

        /**
         * Returns null for a code no constant has, such as 1 or -1.
         */
        fun fromCode(code: Int): Transition? {
            var item: Transition? = null
            for (t in Transition.values()) {
                if (t.code == code) {
                    item = t
                    break
                }
            }
            return item
        }
    }
}
