/*
 * Opens a Thrift binary-protocol connection to a socket server and returns a SnapService client.
 * The transport is kept so close can end it. Without a listener the plain socket is used; with
 * one, a layer passes every call through and reports the running byte count after each write. open
 * throws NoNetWorkException before any socket is made when the device reports no network.
 */
package com.quabetec.service;

import android.content.Context;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.layered.TLayeredTransport;

import la.mika.android.R;
import la.mika.android.activity.UploadActivity;
import la.mika.android.tool.NetWorkUtil;
import la.mika.android.tool.NoNetWorkException;

/**
 * 服务连接：打开到服务器的 Thrift 连接，服务器地址和端口取自资源设置 server_host、server_port。
 */
public class SnapServiceClient {
	/**
	 * Holds only the most recently opened transport, so close ends that connection.
	 */
	private TTransport transport;

	public SnapService.Client open(Context context) throws NoNetWorkException, TTransportException {
		return open(context, null);
	}

	/**
	 * 打开连接；listener 不为空时，每次写出数据后报告累计写出的字节数（上传进度）。
	 */
	public SnapService.Client open(Context context, final UploadActivity.ProgressListener listener)
			throws NoNetWorkException, TTransportException {
		if (!NetWorkUtil.isConnect(context)) {
			throw new NoNetWorkException();
		}
		TSocket socket = new TSocket(context.getString(R.string.server_host),
				context.getResources().getInteger(R.integer.server_port), 30000);
		transport = listener == null ? socket : new TLayeredTransport(socket) {
			private long written;

			public boolean isOpen() {
				return getInnerTransport().isOpen();
			}

			public void open() throws TTransportException {
				getInnerTransport().open();
			}

			public void close() {
				getInnerTransport().close();
			}

			public int read(byte[] buf, int off, int len) throws TTransportException {
				return getInnerTransport().read(buf, off, len);
			}

			public void write(byte[] buf, int off, int len) throws TTransportException {
				getInnerTransport().write(buf, off, len);
				// The count runs over every byte the protocol writes on this connection, including
				// message headers, not only the upload payload.
				written += len;
				listener.transferred(written);
			}

			public void flush() throws TTransportException {
				getInnerTransport().flush();
			}

			public TConfiguration getConfiguration() {
				return getInnerTransport().getConfiguration();
			}
		};
		transport.open();
		return new SnapService.Client(new TBinaryProtocol(transport));
	}

	public void close() {
		if (transport != null) {
			transport.close();
		}
	}

	/** 上传结束后关闭带进度的连接。 */
	public void tclose() {
		close();
	}
}
