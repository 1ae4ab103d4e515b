/*
 * Uploads one file for a RemoteJob: the constructor copies the URL, file path and form parameters
 * from the job's class file, and run posts the file through a shared HttpUtils, reporting start,
 * byte progress, end or error back to the job. The HttpUtils instance comes from a bean factory
 * built from beans.xml when the class is first loaded.
 */
package cn.teldebex.xiaoxin.utils.remote;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.lidroid.xutils.http.callback.RequestCallBackHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UploadTask implements Runnable {

	private static BeanFactory beanFactory;
	private String url;
	private Map<String, Object> params;
	private String filePath;
	private static HttpUtils httpUtils;
	private RemoteJob mJob;
	String serverResponse;

	static {
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml", AppContext
					.getInstance());
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
	}

	public UploadTask(RemoteJob job) {
		mJob = job;
		ClassFileDTO classFile = mJob.getClassFile();

		this.url = classFile.getUrl();
		this.filePath = classFile.getFilePath();
		this.params = classFile.getParamas();
	}

	@Override
	public void run() {
		mJob.notifyLoadStarted();
		Map<String, File> files = new HashMap<String, File>();
		// The file is keyed by its own path in the multipart map.
		files.put(filePath, new File(filePath));
		try {
			serverResponse = httpUtils.postWithProgress(url, params, files,
					new RequestCallBackHandler() {

						@Override
						public boolean updateProgress(long total, long current,
								boolean forceUpdateUI) {
							mJob.setLoadedSize(current);
							return true;
						}
					}, mJob);
			mJob.notifyLoadEnded();
		} catch (HttpException e) {
			mJob.notifyErro();
		}

	}
}
