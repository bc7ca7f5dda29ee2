/*
 * Loads a UTF-8 text resource, or takes a string, and reads it in order through the cursor pos.
 * The line, integer and token readers return the text from pos up to a delimiter and move pos past
 * it. atEnd becomes true when a read leaves pos exactly at the end of text. Loading drops NUL and
 * carriage-return characters and counts line feeds into lineCount.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

public final class TextReader {

	public TextReader() {
		pos = 0;
		lineCount = 0;
		atEnd = false;
	}

	// 清除数据
	public final void clear() {
		text = new String();
	}

	public final void setText(String copy) {
		text = new String();
		text = copy;
		pos = 0;
		lineCount = 0;
		atEnd = false;
	}

	/**
	 * Resets the cursor, then replaces text with the resource contents; on failure the stack trace
	 * is printed and text keeps its old value.
	 */
	public final void load(String filename) {
		pos = 0;
		lineCount = 0;
		atEnd = false;
		try {
			InputStream in = MoonBoxCanvas.getResource(getClass(), filename);
			InputStreamReader isr = new InputStreamReader(in, "UTF-8");

			int bufferInt;
			StringBuffer js = new StringBuffer();

			while ((bufferInt = isr.read()) != -1) {
				if (bufferInt != 0 && bufferInt != 13)// 跳过0和13回车符
				{

					js.append((char) bufferInt);
					if (bufferInt == 10)// 换行符
						lineCount++;
				}

			}
			isr.close();

			this.text = new String(js);
			this.text.trim();

			System.gc();

		} catch (Exception e)
		{
			System.gc();
			e.printStackTrace();
		}
	}

	/**
	 * Counts over the whole text, ignoring pos; each search restarts one character after a match,
	 * so overlaps count: "aa" in "aaa" gives 2.
	 */
	public final int countOccurrences(String item) {
		int cnt = 0;
		int position = text.indexOf(item);
		while (position > -1) {
			position = text.indexOf(item, position + 1);
			++cnt;
		}
		return cnt;
	}

	public final int indexOf(String item) {
		return text.indexOf(item, pos);
	}

	/**
	 * Parses the text up to the next line feed as an int; with no line feed left it returns -9999
	 * and leaves pos unchanged.
	 */
	public final int readIntLine() {
		int jj = 0;
		int id = -9999;
		if ((jj = text.indexOf("\n", pos)) > -1) {
			id = Integer.parseInt(text.substring(pos, jj));
			pos = jj + 1;
			if (pos == text.length())
				atEnd = true;
			return id;
		} else
			return id;
	}

	/**
	 * Returns an empty string and leaves pos unchanged when no line feed remains.
	 */
	public final String readLine() {
		String line = new String();
		int jj = 0;
		if ((jj = text.indexOf("\n", pos)) > -1) {
			line = text.substring(pos, jj);
			pos = jj + 1;
			if (pos == text.length())
				atEnd = true;
			return line;
		} else
			return line;
	}

	/**
	 * With changePos false this only peeks; a missing token returns -9999 without moving pos.
	 */
	public final int readIntUntil(String token, boolean changePos) {
		int jj = 0;
		int id;

		// token为空时只读一个字符作为数字
		if (token == "") {
			id = Integer.parseInt(text.substring(pos, pos + 1));
			if (changePos) {
				pos++;
				if (pos == text.length())
					atEnd = true;
			}
			return (id);
		}

		// 读到指定的token为止，解析为数字
		if ((jj = text.indexOf(token, pos)) > -1) {
			id = Integer.parseInt(text.substring(pos, jj));
			if (changePos) {
				pos = jj + token.length();
				if (pos == text.length())
					atEnd = true;
			}
			return id;
		} else {

			return (-9999);
		}

	}

	public final String readTokenUntil(String token, boolean changePos) {
		String line = new String();

		int xx = indexOf(token);
		line = text.substring(pos, xx);

		if (changePos) {
			pos = (xx + token.length());
			if (pos == text.length()) {
				atEnd = true;
			}
		}

		return line;
	}

	public final String readRest() {
		String line = new String();

		line = text.substring(pos, text.length());

		pos = text.length();
		atEnd = true;

		return line;
	}

	/**
	 * Parses everything from pos to the end as one int.
	 */
	public final int readRestInt() {
		int jj = Integer.parseInt(text.substring(pos, text.length()));
		pos = text.length();
		atEnd = true;
		return (jj);
	}

	/** Current read position */
	public int pos;

	/** Number of line feeds read */
	public int lineCount;

	/** Used to determine the end of file */
	public boolean atEnd;

	public String text;

}
