package cn.teldebex.xiaoxin.service.xmpp.listener;

import android.content.Intent;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.common.MsgCache;
import cn.teldebex.xiaoxin.entity.ApplyExtra;
import cn.teldebex.xiaoxin.entity.NewApply;
import cn.teldebex.xiaoxin.entity.ServiceBuilder;
import cn.teldebex.xiaoxin.entity.SysType;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ContactItem;
import cn.teldebex.xiaoxin.service.xmpp.XmppConnectTool;
import cn.teldebex.xiaoxin.service.xmpp.XmppDbEngine;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;
import cn.teldebex.xiaoxin.service.xmpp.XmppService;
import cn.teldebex.xiaoxin.service.xmpp.extension.SimplePacketExtension;
import cn.teldebex.xiaoxin.service.xmpp.filter.MessageFilter;
import cn.teldebex.xiaoxin.service.xmpp.status.MsgReadStatus;
import cn.teldebex.xiaoxin.service.xmpp.status.MsgSendStatus;
import cn.teldebex.xiaoxin.utils.NativeUtils;
import cn.teldebex.xiaoxin.utils.NotificationUtils;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.DelayInformation;

/**
 * 此类主要接收消息进行处理以及回执监听
 */
public class MessageListener implements PacketListener {

	private static final int OFFLINE_DELAY_TIME = 3 * (1000);

	/** 消息插入数据库的引擎 */
	private XmppDbEngine dbEngine;

	/** xmpp服务 */
	private XmppService xmppService;

	/** 消息回执扩展类 */
	private SimplePacketExtension cbExtension;

	private SimplePacketExtension ffExtension;

	private SimplePacketExtension toExtension;

	private ServiceBuilder beanBuilder;

	private boolean isOffline;

	private AppContext appContext;
	
	private Map<String, Integer> counter;

	private List<String> relatedMe;
	
	private List<String> pm;
	
	private List<String> feed;

	public MessageListener(XmppService xservice) {
		this.xmppService = xservice;
		this.dbEngine = xservice.getDbEngine();
		this.beanBuilder = new ServiceBuilder();
		initSPExtensions();
		appContext = AppContext.getInstance();
		counter = NativeUtils.getInstance(xservice).getCounter();
		relatedMe = Arrays.asList(Constants.relatedMe);
		pm = Arrays.asList(Constants.pm);
		feed = Arrays.asList(Constants.feed);
		cache = new MsgCache();
	}

	/**
	 * 缓存uuid
	 */
	private MsgCache cache;


	/**
	 * 初始化消息扩展类
	 */
	private void initSPExtensions() {
		cbExtension = new SimplePacketExtension("cb");
		ffExtension = new SimplePacketExtension("ff");// 自己加的type，标识消息收到反馈
		toExtension = new SimplePacketExtension("to");// 自己加的type，标识回执发送者
	}

	@Override
	public void processPacket(Packet packet) {
		if (packet instanceof Message) {
			Message msg = (Message) packet;
			String timeStamp = getServerTimer(msg);

			String uuid = getReceiptId(msg);

			if (msg.getBody() != null) {
				LogUtils.e(msg.getBody());
				// 是否是离线消息
				DelayInformation extenion = (DelayInformation) msg.getExtension(
						"x", "jabber:x:delay");
				if (extenion != null) {
					isOffline = true;
					timeStamp = DateUtils.formatDate(extenion.getStamp(),
							"yyyy-MM-dd HH:mm:ss.SSS");
				} else {
					isOffline = false;
				}
				if (MessageFilter.isGroupMessage(msg.getBody())) {
					ffExtension.setNamespace("c2g");
				} else {
					ffExtension.setNamespace("c2c");
				}
				sendFeedbackMsg(msg.getFrom(), uuid);
				
				LogUtils.e("uuid:" + uuid);
				// 重复的消息不再处理
				if (!cache.add(uuid)) {
					return;
				}
				
				XmppMsg xMsg = beanBuilder.parseMessage(msg, uuid,
						timeStamp);
				
				if(!SysType.NEW_APPLY.getSysTypeValue().equals(xMsg.getSysType())) {
					messageCount(xMsg.getSysType());
					if (xMsg != null) {
						xMsg.setIsread(MsgReadStatus.NOT_READ);
						XmppMsg xmppMsg = dbEngine
								.insertInnerMessage(xMsg);
						// 根据缓存的消息类型 做相对应的操作

						doSysMessageAction(xmppMsg);
						if (!isOffline) {
							sendReceiveMessageBroadCast(xmppMsg);
						}
					}
				} else {
					messageCount(xMsg.getSysType());
				}
				if (xMsg != null) {
					if (!isOffline) {
						showNotification(xMsg, false);
					} else {
						if(SysType.APPLY_FAIL.getSysTypeValue().equals(xMsg.getSysType())){
							NotificationUtils.showNotification(xmppService, xMsg);
						} else {
							if (!isRunning) {
								isRunning = true;
								sendOfflineNotify();
							}
						}
					}
				}
				
			} else {
				if (dbEngine.updateSendMessageStatus(uuid, timeStamp,
						MsgSendStatus.SUCCESS)) {
					sendMsgSuccessBroadcast(uuid, timeStamp);
				}

			}
		}
	}
	
	private void messageCount(String sysType){
		if(relatedMe.contains(sysType)){
			if(counter.get(SysType.NEW_CALL_ME.getSysTypeValue()) == null){
				counter.put(SysType.NEW_CALL_ME.getSysTypeValue(), 1);
			} else {
				int count = counter.get(SysType.NEW_CALL_ME.getSysTypeValue()) + 1;
				counter.put(SysType.NEW_CALL_ME.getSysTypeValue(), count);
			}
		} else if(!pm.contains(sysType) && sysType != null){
			if(feed.contains(sysType)){
				if(counter.get(SysType.NEW_FEED.getSysTypeValue()) == null){
					counter.put(SysType.NEW_FEED.getSysTypeValue(), 1);
				} else {
					int count = counter.get(SysType.NEW_FEED.getSysTypeValue()) + 1;
					counter.put(SysType.NEW_FEED.getSysTypeValue(), count);
				}
			} else if(counter.containsKey(sysType) | SysType.HOMEWORK_REMIND.getSysTypeValue().equals(sysType) | SysType.EXAM_REMIND.getSysTypeValue().equals(sysType)){
				if(counter.get(sysType) == null) {
					counter.put(sysType, 1);
				} else {
					int count = counter.get(sysType) + 1;
					counter.put(sysType, count);
				}
			}
		} else {
			if(SysType.NEW_APPLY.getSysTypeValue().equals(sysType)){
				counter.put(sysType, 1);
			} else {
				if(counter.get(SysType.NEW_PM.getSysTypeValue()) == null){
					counter.put(SysType.NEW_PM.getSysTypeValue(), 1);
				} else {
					int count = counter.get(SysType.NEW_PM.getSysTypeValue()) + 1;
					counter.put(SysType.NEW_PM.getSysTypeValue(), count);
				}
			}
		}
	}
	
	/**
	 * 显示通知栏
	 * @param xMsg
	 * @param isOffline
	 */
	private void showNotification(XmppMsg xMsg,boolean isOffline){
		NativeUtils.getInstance(xmppService).createMessageCount(xMsg);
		if(!isOffline){
			NotificationUtils.showNotification(xmppService,
					xMsg);
		} else {
			NotificationUtils.showOfflineNotification(xmppService);
		}
	}

	private boolean isRunning = false;
	private void sendOfflineNotify() {
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				showNotification(null, true);
				isRunning = false;
			}
		}, OFFLINE_DELAY_TIME);
	}

	/**
	 * 发送收到新消息的广播
	 * 
	 * @param msg
	 */
	private void sendReceiveMessageBroadCast(XmppMsg msg) {
		Intent intent = new Intent("cn.teldebex.xiaoxin.xm.newMessage");
		intent.putExtra("message", msg);
		xmppService.sendBroadcast(intent);

	}

	/**
	 * 获取服务器端消息发送时间
	 * 
	 * @param ms
	 * @return
	 */
	private String getServerTimer(Message ms) {
		String namespace;
		for (PacketExtension p : ms.getExtensions()) {
			if ("st".equals(p.getElementName())) {
				namespace = p.getNamespace();
				if (!StringUtils.isEmpty(namespace)
						&& (namespace.contains("T") || namespace.contains("Z"))) {
					namespace = DateUtils.UTC2LocalTime(namespace);
				}
				return namespace;
			}
		}
		// 消息未加上服务器时间
		return DateUtils.formatNowDate();
	}

	/**
	 * 获取回执ID
	 * 
	 * @param ms
	 * @return
	 */
	private synchronized String getReceiptId(Message ms) {
		String result = "";
		for (PacketExtension p : ms.getExtensions()) {
			if ("cb".equals(p.getElementName())) {
				result = p.getNamespace();
			}
		}

		return result;
	}

	/**
	 * 发送收到消息回执
	 * 
	 * @param From
	 * @param uuid
	 */
	private void sendFeedbackMsg(String From, String uuid) {
		try {
			ChatManager chatManager = XmppConnectTool.getInstance(xmppService)
					.getChatManager();
			if (null != chatManager) {
				// 创建聊天对象
				Chat newchat = chatManager.createChat("", null);
				Message feedbackMsg = new Message();

				// 临时添加反馈码
				feedbackMsg.setTo(From);
				cbExtension.setNamespace(uuid);
				feedbackMsg.addExtension(cbExtension);
				// ff标识消息反馈
				feedbackMsg.addExtension(ffExtension);
				ContactItem contactItem = AppContext.getInstance().getHost();
				if (contactItem != null
						&& !StringUtils.isBlank(contactItem.getId())) {
					String mto = contactItem.getId();
					if (!StringUtils.isEmpty(mto)) {
						toExtension.setNamespace(mto);
						// to标识回执发送者
						feedbackMsg.addExtension(toExtension);
					}
					/** 发送 **/
					newchat.sendMessage(feedbackMsg);
				}

			}
		} catch (XMPPException e) {
			LogUtils.e("FeedbackMsg fail-->：" + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * 发送消息发送成功的广播
	 * 
	 * @param id
	 * @param timeStamp
	 */
	private void sendMsgSuccessBroadcast(String id, String timeStamp) {

		Intent intent = new Intent("cn.teldebex.xiaoxin.xm.send.success");
		intent.putExtra("uuid", id);
		intent.putExtra("timeStamp", timeStamp);
		xmppService.sendBroadcast(intent);

	}

	/**
	 * 根据消息的类型做相对应的操作
	 * 
	 * @param xmppMsg
	 */
	private void doSysMessageAction(XmppMsg xmppMsg) {
		if (xmppMsg.getSys() > 0) {
			// 移出群时
			if (SysType.GROUP_MEM_REMOVE.getSysTypeValue().equals(
					xmppMsg.getSysType())) {
				if (StringUtils.isNotBlank((xmppMsg.getExtras()))) {
					ApplyExtra extra = new Gson().fromJson(xmppMsg.getExtras(),
							ApplyExtra.class);
					if (NativeUtils.getInstance(xmppService).getHost().getId()
							.equals(extra.getUid())) {
						// 删除群聊天记录
						dbEngine.deleteOneConversation(xmppMsg);
						if (StringUtils.isNotBlank(xmppMsg.getGroupId())) {
							// 删除本群组信息
							dbEngine.deleteGroupById(xmppMsg.getGroupId());
						}
					}
				}
			} else if (SysType.GROUP_REMOVE.getSysTypeValue().equals(
					xmppMsg.getSysType())) {
				// 删除群聊天记录
				dbEngine.deleteOneConversation(xmppMsg);
				if (StringUtils.isNotBlank(xmppMsg.getGroupId())) {
					// 删除本群组信息
					dbEngine.deleteGroupById(xmppMsg.getGroupId());
				}
			} else if (SysType.GROUP_NAME_CHANGE.getSysTypeValue().equals(
					xmppMsg.getSysType())) {
				// 群名称修改

				if (StringUtils.isNotBlank(xmppMsg.getGroupId())
						&& StringUtils.isNotBlank(xmppMsg.getGroupName())) {
					dbEngine.groupNamesChange(xmppMsg.getGroupId(),
							xmppMsg.getGroupName());
				}
			} else if (SysType.FRIEND_REMOVE.getSysTypeValue().equals(
					xmppMsg.getSysType())
					&& StringUtils.isNotBlank(xmppMsg.getExtras())) {
				// 删除好友

				NewApply user = new Gson().fromJson(xmppMsg.getExtras(),
						NewApply.class);
				if (appContext != null
						&& appContext.getContactItem(user.getUid()) != null) {
					appContext.deleteFriend(user.getUid());
				} else {

					dbEngine.deleteFriend(user.getUid());
					// 删除好友聊天记录
					dbEngine.deleteFriendMessage(beanBuilder
							.buildFriendAccount(user.getUid()));

				}

			}
		}
	}

}
