/*
 * Downloads a job's file: it issues a GET to the ClassFileDTO's url with Apache HttpClient and
 * streams the body to savePath/saveName. It reports start, byte counts, end or error back to the
 * RemoteJob. Every exit path shuts down the client's connection manager.
 */
package cn.teldebex.xiaoxin.utils.remote;

import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;

import com.cysano.foxutils.tool.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadTask implements Runnable {
	private String url, savePath, saveName;

	private RemoteJob mJob;
	
	/**
	 * The url and target location are copied from the DTO here, so changes made to the DTO after
	 * construction are not seen by run().
	 */
	public DownloadTask(RemoteJob job) {
		this.mJob = job;
		ClassFileDTO classFile = mJob.getClassFile();
		this.url = classFile.getUrl();
		this.savePath = classFile.getSavePath();
		this.saveName = classFile.getSaveName();
	}

	@Override
	public void run() {
        mJob.notifyLoadStarted();
		
		HttpResponse httpResponse = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 7.0; Windows NT 5.1)");
		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (IOException e) {
			e.printStackTrace();
			mJob.notifyErro();
			httpClient.getConnectionManager().shutdown();
			return;
		}

		// A null response reports an error but does not return; it falls through to the shutdown
		// at the end of run().
		if (httpResponse == null) {
			mJob.notifyErro();
		} else {
			// Any status of 400 or higher counts as a failure before any body is read.
			if (httpResponse.getStatusLine().getStatusCode() >= 400) {
				mJob.notifyErro();
				httpClient.getConnectionManager().shutdown();
				return;
			}
			HttpEntity httpEntity = httpResponse.getEntity();
			// The total must be set before any bytes are counted, because setLoadedSize divides by
			// it. HttpEntity returns a negative value when the server sends no length.
			mJob.setTotalSize(httpEntity.getContentLength());

			File destFile = null;
			try {
				InputStream in = httpEntity.getContent();
				if (null == in) {
					mJob.notifyErro();
					httpClient.getConnectionManager().shutdown();
					return;
				}

				destFile = new File(savePath, saveName);
				FileUtils.persistFileToSdCard(savePath,
						saveName, in,
						new FileUtils.OnFileSaveListener() {

							@Override
							public void onFileSaving(long saveLength) {
								// Each chunk adds to the running total, and RemoteJob recomputes
								// the percentage and notifies on change.
								mJob.setLoadedSize(mJob.getLoadedSize() + saveLength);
							}
						});
			} catch (Exception e) {
				mJob.notifyErro();
				httpClient.getConnectionManager().shutdown();
				return;
			}

			// Completion is reported only when the file exists after saving; otherwise the job
			// gets neither an end nor an error event.
			if (destFile != null && destFile.exists()) {
				mJob.notifyLoadEnded();
			}
		}
		httpClient.getConnectionManager().shutdown();
	}
}
