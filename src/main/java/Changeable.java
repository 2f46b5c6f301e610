// What is told when the data it shows has changed.
interface Changeable {
	/**
	 * MainFrame answers this through invokeLater, so it may be called from any thread.
	 */
	void changed();
}
