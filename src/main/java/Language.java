// The language of a document: "russian" or "english".
class Language {
	/**
	 * MainFrame compares this with english, ignoring case; any other value shows as russian.
	 */
	public String name;

	public Language(String name) {
		this.name = name;
	}
}
