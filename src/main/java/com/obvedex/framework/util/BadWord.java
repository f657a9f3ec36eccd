/*
 * Masks sensitive words in text. The word list is read once, when the class is first used, from
 * the classpath resource /badword.txt, one word per line, and kept for the life of the class.
 * Check then replaces every occurrence of each word with asterisks of the same length.
 */
package com.obvedex.framework.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 敏感词过滤，词库为classpath下的badword.txt，每行一个词
 *
 */
public abstract class BadWord {

	/**
	 * Static fields are set up in the order they are written. The logger must therefore come
	 * before WORDS, because loadWords may log while WORDS is being initialized.
	 */
	final static Logger logger = LogManager.getLogger(BadWord.class);

	private static final String WORD_FILE = "/badword.txt";

	/**
	 * If the resource is missing, this list is empty and Check returns its input unchanged.
	 */
	private static final List<String> WORDS = loadWords();

	/**
	 * 将文本中的敏感词替换成同样长度的"*"
	 */
	public static String Check(String content) {
		if (StringUtils.isEmpty(content)) {
			return content;
		}
		// Words are replaced in file order. A word replaced earlier can break up a later word that
		// overlapped it.
		for (String word : WORDS) {
			// This is a literal, non-regex replace. For example, a two-character word becomes
			// "**".
			content = content.replace(word, org.apache.commons.lang.StringUtils.repeat("*", word.length()));
		}
		return content;
	}

	private static List<String> loadWords() {
		List<String> words = new ArrayList<String>();
		InputStream is = BadWord.class.getResourceAsStream(WORD_FILE);
		// A missing resource is not an error here; it gives an empty word list.
		if (is == null) {
			return words;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Blank lines are skipped, and each word is stored trimmed.
					if (line.trim().length() > 0) {
						words.add(line.trim());
					}
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			// A read failure is only logged. Any words added before the failure are kept.
			logger.error(e.getMessage(), e);
		}
		return words;
	}
}
