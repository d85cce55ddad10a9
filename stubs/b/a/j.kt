// Stand-in for the Kotlin stdlib's hidden parent of the collections facade (CollectionsKt___CollectionsKt),
// which Kotlin source cannot name; b.a.k extends it.
package b.a

open class j
