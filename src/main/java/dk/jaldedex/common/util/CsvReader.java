package dk.jaldedex.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * CSV file reader and parser.
 */
public final class CsvReader {
	
	private BufferedReader reader;
	private int skipLines;
	private boolean headerSkipped;
	
	private boolean hasMore = true;
	
	private char separator;
	private char quoteChar;
	
	public CsvReader(final Reader file) {
		reader = new BufferedReader(file);
		separator = ';';
		quoteChar = '"';
		skipLines = 0;
	}

	/**
	 * Parses an incoming String and returns an array of elements.
	 * 
	 * @param nextLine
	 *            the string to parse
	 * @return the separator-tokenized list of elements, or null if nextLine is null
	 * @throws IOException
	 *             if bad things happen during the read
	 */
	private String[] parseLine(String nextLine) throws IOException {

		if (nextLine == null) {
			return null;
		}

		List<String> tokensOnThisLine = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		boolean inQuotes = false;
		do {
			if (inQuotes) {
				// continuing a quoted section, re-append newline
				sb.append("\n");
				nextLine = readLine();
				if (nextLine == null) {
					break;
				}
			}
			for (int i = 0; i < nextLine.length(); i++) {

				char c = nextLine.charAt(i);
				if (c == quoteChar) {
					// this gets complex... the quote may end a quoted block, or escape another quote.
					// do a 1-char lookahead:
					if (inQuotes // we are in quotes, therefore there can be escaped quotes in here.
							&& nextLine.length() > (i + 1) // there is indeed another character to check.
							&& nextLine.charAt(i + 1) == quoteChar) { // ..and that char. is a quote also.
						// we have two quote chars in a row == one quote char, so consume them both and
						// put one on the token. we do *not* exit the quoted text.
						sb.append(nextLine.charAt(i + 1));
						i++;
					} else {
						inQuotes = !inQuotes;
						// the tricky case of an embedded quote in the middle: a;bc"d"ef;g
						if (i > 2 // not on the begining of the line
								&& nextLine.charAt(i - 1) != this.separator // not at the begining of an escape sequence 
								&& nextLine.length() > (i + 1) 
								&& nextLine.charAt(i + 1) != this.separator // not at the	end of an escape sequence
						) {

							sb.append(c);
						}
					}
				} else if (c == separator && !inQuotes) {
					tokensOnThisLine.add(sb.toString());
					sb = new StringBuffer(); // start work on next token
				} else {
					sb.append(c);
				}
			}
		} while (inQuotes);

		tokensOnThisLine.add(sb.toString());

		return (String[]) tokensOnThisLine.toArray(new String[0]);
	}
	
	private String readLine() throws IOException {
		if (!headerSkipped) {
			for (int i = 0; i < skipLines; i++) {
				reader.readLine();
			}

			headerSkipped = true;
		}

		String line = reader.readLine();
		if (line == null) {
			hasMore = false;
		}

		return hasMore ? line : null;
	}

	/**
	 * Reads the next record from the file and returns the generated array.
	 * 
	 * @return the parsed elements of the next record, or null at the end of the input
	 */
	public final String[] readRecord() throws IOException {
		String line = readLine();
		return hasMore ? parseLine(line) : null;
	}
}
