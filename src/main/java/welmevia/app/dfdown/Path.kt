/*
 * A linked chain of names; toString prefixes each level with a colon, as in ":a:b".
 */
package welmevia.app.dfdown

data class Path(val parent:Path?, val name:String){

    constructor(name:String):this(null,name)

    fun child(name:String) = Path(this,name)

    override fun toString(): String {
        return "${parent?.toString() ?: ""}:${name}"
    }
}
