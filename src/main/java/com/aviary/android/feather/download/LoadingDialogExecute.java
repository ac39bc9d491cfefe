/*
 * Base for a task run by LoadingDialog. The text set through setErrorInfo is shown as a toast when
 * execute returns false.
 */
package com.aviary.android.feather.download;

/**
 * LoadingDialog 的任务：execute 在后台线程执行，返回结果后在主线程调用
 * executeSuccess 或 executeFailure。
 */
public abstract class LoadingDialogExecute {
	/**
	 * Usually set on the background thread inside execute and read on the main thread after
	 * LoadingDialog posts the result.
	 */
	private String errorInfo;

	public abstract boolean execute();

	public abstract void executeSuccess();

	public abstract void executeFailure();

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	public String getErrorInfo() {
		return errorInfo;
	}
}
