/*
 * Rewrites HTML strings. format passes content to downloadImage, which finds each img tag whose
 * src ends in an image extension and has writeFile fetch http or https sources into imageRoot plus
 * the article folder under a random UUID name, then splices the returned local path back into the
 * tag. When a fetch or a write fails, the original address is kept. removeLink and filterBadWord
 * are separate single-pass helpers.
 */
package com.obvedex.framework.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class ContentFormatUtils {

	final static Logger logger = LogManager.getLogger(ContentFormatUtils.class);
	
	private static final String LOCAL_PATH = "/image/article/";

	private static final String IMAGE_FILE_TYPE = "\\.gif|\\.GIF|\\.jpg|\\.JPG|\\.bmp|\\.BMP|\\.png|\\.PNG";

	/**
	 * Group 1 is the src value up to and including the extension; because matching is lazy and
	 * uses the default flags, a tag split across lines is not matched.
	 */
	private static final Pattern IMAGE_PATTERN = Pattern.compile("<(?:img|IMG).*?src=[\\'|\"](.*?[http://]{0}(?:" + IMAGE_FILE_TYPE + "))[\\'|\"].*?[\\/]?>");

	private static final Pattern LINK_PATTERN = Pattern.compile("<a.*?>(.*?)</a>");

	/**
	 * 格式化富文本
	 * 
	 * @Methods       format
	 * @Arguments     @param content
	 * @Arguments     @param imageRoot
	 * @Arguments     @return
	 * @ReturnType    String
	 *
	 */
	public static String format(String content, String imageRoot) {
		content = downloadImage(content, imageRoot);

		return content;
	}

	/**
	 * 过滤敏感词汇
	 * 
	 * @Methods       filterBadWord
	 * @Arguments     @param content
	 * @Arguments     @return
	 * @ReturnType    String
	 *
	 */
	public static String filterBadWord(String content) {
		return BadWord.Check(content);
	}

	/**
	 * 移除a标签，保留文本内容
	 * 
	 * @Methods       removeLink
	 * @Arguments     @param content
	 * @Arguments     @return
	 * @ReturnType    String
	 *
	 */
	public static String removeLink(String content) {
		if (StringUtils.isEmpty(content)) {
			return content;
		}

		Matcher matcher = LINK_PATTERN.matcher(content);

		StringBuffer newContent = new StringBuffer();

		int startIdx = 0;

		// Copies the text between matches and then only the link's inner text, so "x<a
		// href='u'>hi</a>y" becomes "xhiy".
		while (matcher.find()) {
			String text = matcher.group(1);

			newContent.append(content.substring(startIdx, matcher.start()));
			newContent.append(text);
			startIdx = matcher.end();

		}

		// Appends whatever follows the last match; with no match at all this is the whole input.
		newContent.append(content.substring(startIdx));

		return newContent.toString();

	}

	public static String downloadImage(String content, String imageRoot) {

		if (StringUtils.isEmpty(content)) {
			return content;
		}

		Matcher matcher = IMAGE_PATTERN.matcher(content);

		StringBuffer newContent = new StringBuffer();

		int startIdx = 0;

		while (matcher.find()) {
			String imgStr = matcher.group();
			String src = matcher.group(1);

			newContent.append(content.substring(startIdx, matcher.start()));

			// The trimmed src is downloaded, but the untrimmed src is what gets replaced in the
			// tag text below, matching how it appears there.
			String newSrc = writeFile(src.trim(), imageRoot);

			imgStr = imgStr.replace(src, newSrc);

			newContent.append(imgStr);

			startIdx = matcher.end();

			logger.debug(imgStr);
		}

		newContent.append(content.substring(startIdx));

		return newContent.toString();
	}

	public static String writeFile(String remoteUrl, String imageRoot) {
		if (StringUtils.isEmpty(remoteUrl)) {
			return remoteUrl;
		}

		// 本地地址，直接返回
		if (remoteUrl.startsWith("/")) {
			return remoteUrl;
		}

		URL url = null;
		try {
			url = new URL(remoteUrl);
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
			return remoteUrl;
		}
		// 只下载 http、https 地址的图片，其它地址原样保留
		if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol())) {
			return remoteUrl;
		}
		InputStream is = null;
		try {
			is = url.openStream();

		} catch (IOException e1) {

			e1.printStackTrace();
			// 取不到图片时保留原地址
			return remoteUrl;
		}

		OutputStream os = null;

		File f = new File(imageRoot + LOCAL_PATH);
		// Creates the folder tree first so that opening the output file does not fail because a
		// directory is missing; an existing folder is left as it is.
		f.mkdirs();

		String fileExt = getFileExt(remoteUrl);

		String fileName = StringUtils.createUUID() + "." + fileExt;

		try {
			os = new FileOutputStream(imageRoot + LOCAL_PATH + fileName);

			int bytesRead = 0;
			byte[] buffer = new byte[8192];
			// Reads up to 8192 bytes at a time until read returns -1, writing only the count
			// actually read.
			while ((bytesRead = is.read(buffer, 0, 8192)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return remoteUrl;
		} catch (IOException e) {
			e.printStackTrace();
			return remoteUrl;
		} finally {
			// 关闭输入输出流
			try {
				// Each stream is closed in its own try, so a failure closing the output still lets
				// the input close; this also runs on the error returns above.
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Returns a path relative to imageRoot, such as /image/article/<uuid>.png, not a
		// file-system path.
		return LOCAL_PATH + fileName;
	}

	static String getFileName(String urlPath) {
		int idx = urlPath.lastIndexOf("/");
		if (idx > 0) {
			return urlPath.substring(idx + 1);
		}
		return urlPath;
	}

	static String getFileExt(String urlPath) {
		int idx = urlPath.lastIndexOf(".");
		if (idx > 0) {
			return urlPath.substring(idx + 1);
		}
		return urlPath;
	}

}
