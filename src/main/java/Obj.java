// An object of a document: its name.
class Obj {
	/**
	 * Starts empty, never null, so save writes an empty line for it.
	 */
	public String name = "";
}
