package com.telmefen.android.utils;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

	/**
	 * 目录下所有文件的大小之和；目录为空或不存在时为0
	 */
	public static long getDirSize(File dir) {
		long size = 0;
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File file : files) {
				size += file.isDirectory() ? getDirSize(file) : file.length();
			}
		}
		return size;
	}
}
