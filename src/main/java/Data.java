/*
 * Reads and writes a document as UTF-8 text. The first line is the language name and the next
 * twenty are the object names in slot order. Saving writes all 21 lines, each ended by a newline.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

// A document: a plain text file of the language and, a line each, the 20 object names.
class Data {
	public Language language = new Language("russian");
	public ObjList objList = new ObjList();

	public static Data load(File file) throws IOException {
		Data data = new Data();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line = in.readLine();
			// Only a file with no line at all is refused. With fewer than 21 lines, the remaining
			// names keep their empty default, and lines after the twentieth name are ignored.
			if (line == null) throw new IOException(file + ": empty");
			data.language.name = line;
			for (int i = 0; i < ObjList.SIZE && (line = in.readLine()) != null; i++) {
				data.objList.getItem(i).name = line;
			}
		}
		return data;
	}

	public void save(File file) throws IOException {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			out.write(language.name + "\n");
			for (int i = 0; i < ObjList.SIZE; i++) out.write(objList.getItem(i).name + "\n");
		}
	}
}
