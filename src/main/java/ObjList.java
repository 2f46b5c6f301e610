// The 20 objects of a document.
class ObjList {
	/**
	 * Fixes the name lines of a document file and the rows of the main window.
	 */
	public static final int SIZE = 20;
	private Obj[] items = new Obj[SIZE];

	public ObjList() {
		for (int i = 0; i < SIZE; i++) items[i] = new Obj();
	}

	public Obj getItem(int index) {
		return items[index];
	}
}
