/*
 * Mutable record of one byte range, with public fields updated in place by the download threads.
 * With startPos 3333 and endPos 6665 the range holds 3333 bytes, and the next byte to fetch is at
 * startPos + completeSize.
 */
package com.aviary.android.feather.download;

/**
 * 一段下载的进度：文件中 startPos 到 endPos（含）这一段，已完成 completeSize 字节。
 * threadId 为 -1 时表示整个文件。
 */
public class ProgressInfo {
	public int threadId;
	public int startPos;
	public int endPos;
	public int completeSize;
	public String url;

	public ProgressInfo(int threadId, int startPos, int endPos, int completeSize, String url) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.completeSize = completeSize;
		this.url = url;
	}
}
