// Stand-in for the Kotlin stdlib's hidden parent of the strings facade (StringsKt___StringsKt),
// which Kotlin source cannot name; b.c.i extends it.
package b.c

open class h
