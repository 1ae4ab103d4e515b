/*
 * Drives chat, contacts, groups and friends from the log-in onwards, the way a user does. Each
 * other user's phone is a Smack connection of its own, and other users' HTTP calls go straight to
 * the stub server. Robolectric only records a service start, so the tests find the intent the app
 * used and build and start the chat service, the MessageService poll and the ChatService sender
 * themselves; the controllers they keep are destroyed after each test. Results are checked on
 * screen, through helpers that skip list headers and footers, and in the stub server's store.
 * Answers arrive on other threads, so every wait goes through StubServerRule.waitUntil.
 */
package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import com.elrazo.multiselectalbum.Bimp;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.teldebex.xiaoxin.service.ChatService;
import cn.teldebex.xiaoxin.service.MessageService;
import cn.teldebex.xiaoxin.service.xmpp.XmppChatService;
import cn.teldebex.xiaoxin.service.xmpp.XmppConnectTool;
import cn.teldebex.xiaoxin.service.xmpp.XmppDbTool;
import cn.teldebex.xiaoxin.view.AddfriendsView;
import cn.teldebex.xiaoxin.view.ContactsActivity;
import cn.teldebex.xiaoxin.view.FleafChatView;
import cn.teldebex.xiaoxin.view.ForwardActivity;
import cn.teldebex.xiaoxin.view.GroupInfoActivity;
import cn.teldebex.xiaoxin.view.GroupMemberActivity;
import cn.teldebex.xiaoxin.view.Main;
import cn.teldebex.xiaoxin.view.NewfriendsView;
import cn.teldebex.xiaoxin.view.OrgnizationActivity;
import cn.teldebex.xiaoxin.view.SignatureActivity;
import cn.teldebex.xiaoxin.view.StudentsGroupActivity;

import stubserver.StubServer;

/**
 * Chat and contacts, run from the log-in against the backend stand-in (and prosody for chats:
 * stubs/prosody/start.sh). The other end of a chat is a phone of its own here, a Smack connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	/**
	 * Gives each test the stub server; the tests read its store to see what the app changed.
	 */
	@Rule
	public StubServerRule stub = new StubServerRule();

	private final List<XMPPConnection> phones = new ArrayList<XMPPConnection>();
	private ServiceController<MessageService> poll;
	/**
	 * Set only by the tests that send a voice message or a picture; these go through ChatService.
	 */
	private ServiceController<ChatService> sending;

	/** Hangs up the other phones and stops the app's message poll. */
	@After
	public void hangUpThePhones() {
		// The phones are disconnected first, so the next test's sessions on the XMPP server start
		// without earlier sessions still logged in.
		for (XMPPConnection phone : phones) {
			phone.disconnect();
		}
		if (poll != null) {
			poll.destroy();
		}
		if (sending != null) {
			sending.destroy();
		}
	}

	/** Opens the contacts of the conversation tab; returns the contact list once loaded. */
	private static ExpandableListView openContacts(Main main) {
		// The conversation tab has to be selected before its header's contacts button exists; the
		// idle runs the posted fragment work.
		main.findViewById(R.id.view_main_tab_conversation).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.widget_header_conversion_contacts).performClick();
		ShadowLooper.idleMainLooper();
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.view_contacts_elv);
		// The list shows before the server's answer arrives, so the wait lasts until the adapter
		// exists and has at least one group.
		StubServerRule.waitUntil("the contacts", () -> list.getExpandableListAdapter() != null
				&& list.getExpandableListAdapter().getGroupCount() > 0);
		return list;
	}

	/** The shown groups: "name count: member, member". */
	private static List<String> shown(ExpandableListView list) {
		// Builds each group's views straight from the adapter rather than reading the list's
		// children, so members of collapsed groups are read as well.
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> groups = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			View group = adapter.getGroupView(g, false, null, list);
			// A group named A whose count view shows 2, with members X and Y, gives "A 2: X, Y"; a
			// group with no members gives "A 0:".
			StringBuilder text = new StringBuilder(text(group, R.id.view_item_contact_group_tv) + " "
					+ text(group, R.id.view_item_contact_group_nums) + ":");
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				// The last member is flagged as the last child, as the list itself would flag it.
				View child = adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list);
				text.append(c == 0 ? " " : ", ").append(text(child, R.id.view_item_contact_child_tv));
			}
			groups.add(text.toString());
		}
		return groups;
	}

	/** Taps the member of the expanded group. */
	private static void tapContact(ExpandableListView list, int group, int child) {
		// The group is expanded first so that the child has a flat position in the list to click.
		list.expandGroup(group);
		int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// The clicked view is built fresh from the adapter, because the child may not be laid out
		// on screen yet.
		list.performItemClick(list.getExpandableListAdapter().getChildView(group, child, true, null, list), position,
				0);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Row texts of the list's adapter (without its header and footer), by the view ids given. */
	private static String row(ListView list, int position, int... ids) {
		ListAdapter adapter = list.getAdapter();
		// Positions count from the first data row: with one header view, position 0 reads adapter
		// item 1.
		View view = adapter.getView(position + list.getHeaderViewsCount(), null, list);
		StringBuilder text = new StringBuilder();
		for (int id : ids) {
			// Texts are joined with single spaces; for example, ids for a title and a content give
			// "title content".
			text.append(text.length() > 0 ? " " : "").append(text(view, id));
		}
		return text.toString();
	}

	private static int rows(ListView list) {
		// For example, an adapter count of 3 with one header view and one footer view gives 1 data
		// row.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Pulls the list down past its header and lets go, as the user does to refresh it. */
	private static void pull(ListView list) {
		// The events run down at y 10, moves to 60 and 900, and up at 900. This is far past the
		// refresh header's height, so letting go starts a refresh.
		long now = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 },
				{ MotionEvent.ACTION_MOVE, 900 }, { MotionEvent.ACTION_UP, 900 } }) {
			MotionEvent event = MotionEvent.obtain(now, now, e[0], 10, e[1], 0);
			// The events go to onTouchEvent directly, without a dispatch through a parent, and
			// each one is recycled once handled.
			list.onTouchEvent(event);
			event.recycle();
		}
	}

	/** The intent with which the app started the service of that class (from any thread). */
	private static Intent started(Activity main, Class<?> service) {
		Intent[] intent = new Intent[1];
		StubServerRule.waitUntil("the start of " + service.getSimpleName(), () -> {
			// Pops started-service intents until one names the wanted class. Intents for other
			// services popped along the way are discarded and cannot be found by a later call.
			while ((intent[0] = Shadows.shadowOf(main).getNextStartedService()) != null
					&& !service.getName().equals(intent[0].getComponent().getClassName())) {
			}
			return intent[0] != null;
		});
		return intent[0];
	}

	/** Starts the chat service Main asked for, as the system does, and waits for its log-in. */
	private static void startChatService(Activity main) {
		Intent intent = started(main, XmppChatService.class);
		// create() does not deliver the start intent, so onStartCommand is called by hand with
		// start id 1.
		XmppChatService service = Robolectric.buildService(XmppChatService.class, intent).create().get();
		service.onStartCommand(intent, 0, 1);
		// The log-in task adds the message listeners last, after the session is up.
		StubServerRule.waitUntil("the chat log-in", () -> XmppConnectTool.getInstance(main).isXmppLogin()
				&& service.getListenerManager().getConnectionListener() != null);
		// The server hands chats to the session once it has the session's presence, which the app
		// sent before its listeners: a ping the server answers after it shows that it has.
		XMPPConnection connection = service.getConnection();
		// The ping is addressed to the server's own domain, so the server itself answers it.
		Ping ping = new Ping();
		ping.setTo(connection.getServiceName());
		// The collector filters on the ping's packet id, so only the answer to this ping is
		// caught.
		PacketCollector answer = connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
		connection.sendPacket(ping);
		// Waits up to 10 000 ms for the answer; a null result means the server never confirmed the
		// session.
		assertNotNull("no answer to the ping", answer.nextResult(10000));
		// Cancelling removes the collector from the connection, so it stops gathering packets for
		// the rest of the test.
		answer.cancel();
	}

	/**
	 * Opens the student's profile from the contacts and, once it shows the name (which the chat
	 * takes), taps "send a message"; the intent of the chat it opens.
	 */
	private static Intent chatFromProfile(Main main) {
		// Taps the first member of the second contact group, the students' group in the test data.
		tapContact(openContacts(main), 1, 0);
		SignatureActivity profile = AppDriver.open(SignatureActivity.class, AppDriver.waitForNext(main));
		TextView name = (TextView) profile.findViewById(R.id.settings_profiles_user_name);
		// The send button is only tapped once the profile shows the name, because the chat screen
		// takes the name from the profile.
		StubServerRule.waitUntil("the profile", () -> "李小明".equals(name.getText().toString()));
		profile.findViewById(R.id.settings_profiles_send_bt).performClick();
		return AppDriver.waitForNext(profile);
	}

	/** The member list's rows: category headings and names. */
	private static List<String> memberRows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < rows(list); i++) {
			View view = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
			// Each row shows either a category heading or a member's name; the heading is read
			// when it is visible, and the name otherwise.
			rows.add(text(view, view.findViewById(R.id.tv_group_header).getVisibility() == View.VISIBLE ? R.id.tv_group_header : R.id.tv_name));
		}
		return rows;
	}

	/** Picks the row of the member list's popup menu. */
	private static void memberMenu(GroupMemberActivity members, int item) {
		members.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		// The menu is a popup window rather than a view of the screen, so it is found as the
		// application's latest popup.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item)
				.performClick();
	}

	/** Ticks the named member of the list shown. */
	private static void tick(ListView list, String name) {
		List<String> rows = memberRows(list);
		// The row's index comes from memberRows, which counts the heading rows too, so it matches
		// the adapter position after the header offset.
		list.getAdapter().getView(rows.indexOf(name) + list.getHeaderViewsCount(), null, list).findViewById(R.id.cb_checked)
				.performClick();
	}

	/** Long press on the chat's first message, then "forward" (the second of copy, forward, delete). */
	private static ForwardActivity forwardFirstMessage(FleafChatView chat) {
		ListView messages = (ListView) chat.findViewById(R.id.view_chat_content_listview);
		// The long press is made on the first message's words view, as the user presses the text.
		messages.getAdapter().getView(messages.getHeaderViewsCount(), null, messages).findViewById(R.id.item_chat_words)
				.performLongClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview)).performItemClick(null, 1, 1);
		return AppDriver.open(ForwardActivity.class, AppDriver.waitForNext(chat));
	}

	/** The teacher's app gets the student's "明天春游", opens its chat and forwards it. */
	private ForwardActivity forwardTheStudentsMessage() throws Exception {
		XMPPConnection student = phone("102");
		Main main = AppDriver.main("wanglaoshi", "secret1");
		startChatService(main);
		// The student's phone sends to the teacher's address, 101 on the local server. The wait
		// lasts until the app has stored the message under its id s-1.
		student.sendPacket(sent("101@127.0.0.1", "s-1", "{\"t\":0,\"msg\":\"明天春游\",\"userName\":\"李小明\"}"));
		StubServerRule.waitUntil("the message", () -> XmppDbTool.getInstance(main).selectOneMessage("s-1") != null);
		FleafChatView chat = AppDriver.open(FleafChatView.class, chatFromProfile(main));
		// Exactly one row means the chat has loaded the received message and nothing else.
		StubServerRule.waitUntil("the chat", () -> rows((ListView) chat.findViewById(R.id.view_chat_content_listview)) == 1);
		return forwardFirstMessage(chat);
	}

	/** The user's other phone: its own session on the XMPP server. */
	private XMPPConnection phone(String userId) throws Exception {
		// The host, the port and the service name all point at the local XMPP server.
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", XmppConnectTool.DEFAULT_XMPP_PORT,
				"127.0.0.1");
		config.setSelfSignedCertificateEnabled(true);
		XMPPConnection phone = new XMPPConnection(config);
		phone.connect();
		// Logs in with the resource "phone", so this session sits beside the app's own session for
		// the same user.
		phone.login(userId, XmppConnectTool.DEFAULT_XMPP_PSW, "phone");
		phones.add(phone);
		return phone;
	}

	/** Posts the form to the backend, as the other user's app does. */
	private static void post(String path, String form) throws Exception {
		// The stub server's HTTP port; the path is given without its leading slash.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/" + path)
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		// Anything but 200 fails the test, so setup steps that go through the server cannot fail
		// without notice.
		assertEquals(200, c.getResponseCode());
	}

	/** Gets the path from the backend, as the app on another phone does. */
	private static void get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/" + path)
				.openConnection();
		assertEquals(200, c.getResponseCode());
	}

	/** The next chat message (with a body, not a receipt) that reached the phone. */
	private static Message nextMessage(PacketCollector inbox) {
		Message[] message = new Message[1];
		// pollResult does not block, and each packet it returns is consumed. Receipts without a
		// body are passed over on later polls until a message with a body arrives.
		StubServerRule.waitUntil("a message", () -> (message[0] = (Message) inbox.pollResult()) != null
				&& message[0].getBody() != null);
		return message[0];
	}

	/** A PNG picture of that size. */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An all-black RGB picture. Its width is what later tells the pictures apart: 36 for the
		// one the student uploads and 40 for the one the teacher picks.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}

	/** A chat message as the other user's app sends it: the body as JSON, its id as a property. */
	private static Message sent(String to, String id, String body) {
		Message message = new Message(to, Message.Type.chat);
		message.setBody(body);
		// The app reads the id property, and the tests then look the message up by that id in
		// XmppDbTool.
		message.setProperty("id", id);
		return message;
	}

	@Test
	public void contactsShowTheTeachersStudentsParentsAndGroups() {
		// The group order and counts come from the stub server's data for the teacher; empty
		// groups still show with a count of 0.
		ExpandableListView list = openContacts(AppDriver.main("wanglaoshi", "secret1"));
		assertEquals("[我的好友 0:, 我的学生 1: 李小明, 家长 1: 李家长, 全体老师 0:, 我的群组 1: 三年级一班家校群]",
				shown(list).toString());
	}

	@Test
	public void theContactSearchFindsThePeopleOfTheContacts() {
		// Tapping the search field opens a dialog with its own keyword field and result list.
		openContacts(AppDriver.main("wanglaoshi", "secret1")).findViewById(R.id.et_search_keyword).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		EditText key = (EditText) search.findViewById(R.id.et_search_keyword);
		key.setText("李");
		// The search is started by the keyboard's search action, not by a button.
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView found = (ListView) search.findViewById(R.id.searchList);
		// Both people whose names contain the keyword are expected, in the order the two
		// assertions read them.
		StubServerRule.waitUntil("the search", () -> found.getAdapter().getCount() == 2);
		assertEquals("李小明 李家长", row(found, 0, R.id.item_address_book_group_item_name) + " "
				+ row(found, 1, R.id.item_address_book_group_item_name));
	}

	@Test
	public void aTextMessageReachesTheContactAndShowsInTheChatAndTheConversations() throws Exception {
		XMPPConnection student = phone("102");
		// The collector is made before the app logs in, so no message that reaches the phone is
		// missed.
		PacketCollector inbox = student.createPacketCollector(new PacketTypeFilter(Message.class));
		Main main = AppDriver.main("wanglaoshi", "secret1");
		startChatService(main);
		FleafChatView chat = AppDriver.open(FleafChatView.class, chatFromProfile(main));
		((EditText) chat.findViewById(R.id.widget_chat_input_msg_box)).setText("明天带课本");
		chat.findViewById(R.id.widget_chat_input_send_msg).performClick();
		ShadowLooper.idleMainLooper();

		Message received = nextMessage(inbox);
		// The body is JSON holding the text and the sender's display name.
		JsonObject body = JsonParser.parseString(received.getBody()).getAsJsonObject();
		assertEquals("明天带课本 王老师", body.get("msg").getAsString() + " " + body.get("userName").getAsString());
		// The XMPP server stamps the message with the app's id and sends the app the receipt.
		String uuid = (String) received.getProperty("id");
		assertNotNull(received.getExtension("cb", uuid));
		// Waits until the stored message's send status is 0, which this test takes as sent once
		// the receipt arrives.
		StubServerRule.waitUntil("the message sent", () -> XmppDbTool.getInstance(chat).selectOneMessage(uuid)
				.getSendStatus() == 0);
		ListView messages = (ListView) chat.findViewById(R.id.view_chat_content_listview);
		// The sent message is the chat's only data row.
		assertEquals("明天带课本", row(messages, 0, R.id.item_chat_words));

		chat.findViewById(R.id.widget_header_back).performClick();
		ListView conversations = (ListView) main.findViewById(R.id.view_conversations);
		main.findViewById(R.id.widget_header_conversion_chat).performClick();
		// Pulling the list refreshes it, so the conversation with the new message is loaded.
		pull(conversations);
		StubServerRule.waitUntil("the conversation", () -> rows(conversations) == 1);
		// The conversation row shows the contact's name and the last message.
		assertEquals("李小明 明天带课本", row(conversations, 0, R.id.item_conversation_title, R.id.item_conversation_content));
	}

	/** The failure mark of the chat's first message. */
	private static View failMark(ListView messages) {
		return messages.getAdapter().getView(messages.getHeaderViewsCount(), null, messages)
				.findViewById(R.id.item_chat_state_send_fail);
	}

	@Test
	public void aFailedMessageIsSentAgainFromItsMark() throws Exception {
		XMPPConnection student = phone("102");
		PacketCollector inbox = student.createPacketCollector(new PacketTypeFilter(Message.class));
		// The chat service is not started yet, so the message cannot leave and the app has to mark
		// it failed.
		Main main = AppDriver.main("wanglaoshi", "secret1");
		// Sent before the chat service has logged in: the app marks it failed when the server has
		// not confirmed it 20 s later.
		FleafChatView chat = AppDriver.open(FleafChatView.class, chatFromProfile(main));
		((EditText) chat.findViewById(R.id.widget_chat_input_msg_box)).setText("在吗");
		chat.findViewById(R.id.widget_chat_input_send_msg).performClick();
		ShadowLooper.idleMainLooper();
		ListView messages = (ListView) chat.findViewById(R.id.view_chat_content_listview);
		// The wait lasts until the failure mark of the first message shows.
		StubServerRule.waitUntil("the failure", () -> failMark(messages).getVisibility() == View.VISIBLE);

		// The chat service logs in before the mark is tapped, so that the second attempt can reach
		// the server.
		startChatService(main);
		failMark(messages).performClick();
		Message received = nextMessage(inbox);
		assertEquals("在吗", JsonParser.parseString(received.getBody()).getAsJsonObject().get("msg").getAsString());
		String uuid = (String) received.getProperty("id");
		// Both the stored status and the mark have to change; the mark alone could hide before the
		// status is stored.
		StubServerRule.waitUntil("the message sent", () -> XmppDbTool.getInstance(chat).selectMessageSendStatus(uuid) == 0
				&& failMark(messages).getVisibility() == View.GONE);
	}

	@Test
	public void aMessageFromTheContactShowsInTheCountsAndTheChat() throws Exception {
		XMPPConnection student = phone("102");
		Main main = AppDriver.main("wanglaoshi", "secret1");
		main.findViewById(R.id.view_main_tab_conversation).performClick();
		startChatService(main);
		// Sent after the conversation tab is shown and the chat service is up, so the app receives
		// it while it runs.
		student.sendPacket(sent("101@127.0.0.1", "m-1", "{\"t\":0,\"msg\":\"老师好\",\"userName\":\"李小明\"}"));

		TextView count = (TextView) main.findViewById(R.id.view_main_tab_conversation_count);
		ListView conversations = (ListView) main.findViewById(R.id.view_conversations);
		// The tab's unread count and the conversation row are both waited for, since they are
		// filled separately.
		StubServerRule.waitUntil("the new message", () -> count.isShown() && rows(conversations) == 1);
		assertEquals("1", count.getText().toString());
		// The row reads title, last message and unread count; one unread message gives the count
		// 1.
		assertEquals("李小明 老师好 1", row(conversations, 0, R.id.item_conversation_title,
				R.id.item_conversation_content, R.id.new_msg_count));

		// The first data row sits after any header views, hence the offset.
		conversations.performItemClick(null, conversations.getHeaderViewsCount(), 0);
		FleafChatView chat = AppDriver.open(FleafChatView.class, AppDriver.waitForNext(main));
		ListView messages = (ListView) chat.findViewById(R.id.view_chat_content_listview);
		StubServerRule.waitUntil("the chat", () -> rows(messages) == 1);
		student.sendPacket(sent("101@127.0.0.1", "m-2", "{\"t\":0,\"msg\":\"谢谢\",\"userName\":\"李小明\"}"));
		// The server store must also hold both messages; the screen alone would not show that the
		// server recorded the second one.
		StubServerRule.waitUntil("the message in the open chat", () -> rows(messages) == 2
				&& stub.server.store.list("chat.messages").size() == 2);
		assertEquals("老师好", row(messages, 0, R.id.item_chat_words));
		assertEquals("谢谢", row(messages, 1, R.id.item_chat_words));

		// Read: the chat tells the server so when it opens and when it is left; at the next poll of
		// the server's counts, neither the tab nor the conversation counts a new message.
		chat.findViewById(R.id.widget_header_back).performClick();
		StubServerRule.waitUntil("the reading", () -> stub.server.store.list("chat.reads").size() == 2);
		// The poll service was started by the app; it is built here so its next poll reads the
		// server's counts after the reads were sent.
		Intent intent = started(main, MessageService.class);
		poll = Robolectric.buildService(MessageService.class, intent).create();
		poll.get().onStartCommand(intent, 0, 1);
		// Once the poll reports nothing unread, the tab count hides and the row's new-message
		// count is gone.
		StubServerRule.waitUntil("the counts", () -> !count.isShown() && conversations.getAdapter().getView(
				conversations.getHeaderViewsCount(), null, conversations).findViewById(R.id.new_msg_count)
				.getVisibility() == View.GONE);
	}

	@Test
	public void aDeletedConversationComesBackWithTheNextMessageAlone() throws Exception {
		XMPPConnection student = phone("102");
		// Sent before the teacher's app starts: the stand-in records it from its own start.
		student.sendPacket(sent("101@127.0.0.1", "d-1", "{\"t\":0,\"msg\":\"老师好\",\"userName\":\"李小明\"}"));
		// Waits until the server has stored the first message before the teacher's app logs in, so
		// the app finds it at start.
		StubServerRule.waitUntil("the record", () -> stub.server.store.list("chat.messages").size() == 1);
		Main main = AppDriver.main("wanglaoshi", "secret1");
		main.findViewById(R.id.view_main_tab_conversation).performClick();
		startChatService(main);
		ListView conversations = (ListView) main.findViewById(R.id.view_conversations);
		StubServerRule.waitUntil("the conversation", () -> rows(conversations) == 1);

		// A long press on it, then "delete", the dialog's one row.
		conversations.getOnItemLongClickListener().onItemLongClick(conversations, null,
				conversations.getHeaderViewsCount(), 0);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview)).performItemClick(null, 0, 0);
		StubServerRule.waitUntil("the conversation deleted", () -> rows(conversations) == 0);
		student.sendPacket(sent("101@127.0.0.1", "d-2", "{\"t\":0,\"msg\":\"在吗\",\"userName\":\"李小明\"}"));
		// The next message brings the conversation back with a count of 1, so the deleted message
		// is not counted again.
		StubServerRule.waitUntil("the next message", () -> rows(conversations) == 1);
		assertEquals("李小明 在吗 1", row(conversations, 0, R.id.item_conversation_title, R.id.item_conversation_content,
				R.id.new_msg_count));
	}

	@Test
	public void aVoiceMessageIsUploadedAndReachesTheContactAsSent() throws Exception {
		XMPPConnection student = phone("102");
		PacketCollector inbox = student.createPacketCollector(new PacketTypeFilter(Message.class));
		Main main = AppDriver.main("wanglaoshi", "secret1");
		startChatService(main);
		FleafChatView chat = AppDriver.open(FleafChatView.class, chatFromProfile(main));
		// Switches the input from the keyboard to the record button.
		chat.findViewById(R.id.widget_chat_input_use_voice).performClick();

		// Holding the record button over a second (the recorder times it by the clock); the
		// microphone (not run here) fills the file the recorder writes to, on the phone's storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		View record = chat.findViewById(R.id.widget_chat_input_record_voice);
		long now = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The recorder is read from the chat's private field, so that its shadow gives the path of
		// the file being recorded.
		Field recorder = FleafChatView.class.getDeclaredField("mediaRecorder");
		recorder.setAccessible(true);
		byte[] voice = "#!AMR\n voice".getBytes(StandardCharsets.UTF_8);
		// Robolectric's recorder writes nothing, so the file is filled here with known bytes that
		// the upload is later compared against.
		Files.write(Paths.get(Shadows.shadowOf((MediaRecorder) recorder.get(chat)).getOutputPath()), voice);
		Thread.sleep(1100);
		// The release keeps the press's down time, so the button sees one gesture that lasted over
		// a second.
		record.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		// The voice is sent through ChatService, which the app only asked the system to start, so
		// the test starts it.
		Intent send = started(main, ChatService.class);
		sending = Robolectric.buildService(ChatService.class, send).create();
		sending.get().onStartCommand(send, 0, 1);

		Message received = nextMessage(inbox);
		JsonObject bean = JsonParser.parseString(received.getBody()).getAsJsonObject();
		// The message type is 2 for this voice, while text messages in these tests carry type 0.
		assertEquals("2 王老师", bean.get("t").getAsInt() + " " + bean.get("userName").getAsString());
		// The size field has to be at least 1 for a recording that lasted over a second.
		assertTrue(bean.get("size").getAsInt() >= 1);
		// The source URL must return the exact bytes that were written into the recording.
		try (InputStream sent = new URL(bean.get("source").getAsString()).openStream()) {
			assertArrayEquals(voice, sent.readAllBytes());
		}
		String uuid = (String) received.getProperty("id");
		StubServerRule.waitUntil("the voice sent", () -> XmppDbTool.getInstance(chat).selectOneMessage(uuid)
				.getSendStatus() == 0);
	}

	@Test
	public void aGroupMessageGoesThroughTheRelayToTheOtherMembersAndBack() throws Exception {
		XMPPConnection student = phone("102");
		PacketCollector inbox = student.createPacketCollector(new PacketTypeFilter(Message.class));
		Main main = AppDriver.main("wanglaoshi", "secret1");
		startChatService(main);
		// Taps the first entry of the fifth contact group, the groups' group, which opens the
		// group's chat.
		tapContact(openContacts(main), 4, 0);
		FleafChatView chat = AppDriver.open(FleafChatView.class, AppDriver.waitForNext(main));
		assertEquals("三年级一班家校群", text(chat.findViewById(R.id.widget_header_box), R.id.widget_header_title));
		((EditText) chat.findViewById(R.id.widget_chat_input_msg_box)).setText("很好");
		chat.findViewById(R.id.widget_chat_input_send_msg).performClick();
		ShadowLooper.idleMainLooper();

		// The relay hands it on to the student and passes the receipt back to the app.
		Message received = nextMessage(inbox);
		String body = received.getBody();
		// The student receives the message from the relay's address, not from the teacher's.
		assertTrue(received.getFrom(), received.getFrom().startsWith("groupnull@iphone-feedback/"));
		// After its JSON, the body carries the group's suffix, which ends with the group's name
		// and true.
		assertTrue(body, body.endsWith("}[$#31:0[#$#]三年级一班家校群#$]true"));
		// The JSON part ends where the suffix begins, at its first "[$#".
		JsonObject bean = JsonParser.parseString(body.substring(0, body.indexOf("[$#"))).getAsJsonObject();
		assertEquals("很好 王老师", bean.get("msg").getAsString() + " " + bean.get("userName").getAsString());
		String uuid = (String) received.getProperty("id");
		StubServerRule.waitUntil("the message sent", () -> XmppDbTool.getInstance(chat).selectOneMessage(uuid)
				.getSendStatus() == 0);

		// The student's app sends to the group the same way.
		Message reply = new Message("groupnull@iphone-feedback", Message.Type.chat);
		// The reply repeats the suffix format of the message received, so the relay treats it as
		// meant for the group.
		reply.setBody("{\"t\":0,\"msg\":\"作业做完了\",\"userName\":\"李小明\"}[$#31:0[#$#]三年级一班家校群#$]true");
		reply.setProperty("id", "g-1");
		student.sendPacket(reply);
		ListView messages = (ListView) chat.findViewById(R.id.view_chat_content_listview);
		// Two rows: the teacher's own message and the member's reply.
		StubServerRule.waitUntil("the member's message", () -> rows(messages) == 2);
		assertEquals("很好", row(messages, 0, R.id.item_chat_words));
		// The member's row also shows the sender's name, which the group chat reads from the body.
		assertEquals("李小明 作业做完了", row(messages, 1, R.id.item_chat_message_name, R.id.item_chat_words));

		chat.findViewById(R.id.widget_header_back).performClick();
		ListView conversations = (ListView) main.findViewById(R.id.view_conversations);
		main.findViewById(R.id.widget_header_conversion_chat).performClick();
		pull(conversations);
		// After the pull, the group's conversation is the only row, showing the last message.
		StubServerRule.waitUntil("the group's conversation", () -> rows(conversations) == 1);
		assertEquals("三年级一班家校群 作业做完了", row(conversations, 0, R.id.item_conversation_title,
				R.id.item_conversation_content));
		// The conversation opens the group's chat again, with its history.
		conversations.performItemClick(null, conversations.getHeaderViewsCount(), 0);
		FleafChatView again = AppDriver.open(FleafChatView.class, AppDriver.waitForNext(main));
		assertEquals("三年级一班家校群", text(again.findViewById(R.id.widget_header_box), R.id.widget_header_title));
		ListView history = (ListView) again.findViewById(R.id.view_chat_content_listview);
		// The reopened chat loads both messages from its history.
		StubServerRule.waitUntil("the group's history", () -> rows(history) == 2);
	}

	@Test
	public void anAtInTheGroupsChatPutsTheNameOfTheMemberPicked() {
		Main main = AppDriver.main("wanglaoshi", "secret1");
		tapContact(openContacts(main), 4, 0);
		FleafChatView chat = AppDriver.open(FleafChatView.class, AppDriver.waitForNext(main));
		EditText input = (EditText) chat.findViewById(R.id.widget_chat_input_msg_box);
		input.setText("@");
		// Typing "@" alone starts the member picker.
		Intent pick = AppDriver.waitForNext(chat);
		GroupMemberActivity members = AppDriver.open(GroupMemberActivity.class, pick);
		ListView list = (ListView) members.findViewById(R.id.listView);
		// Five rows: two category headings and three members.
		StubServerRule.waitUntil("the members", () -> rows(list) == 5);
		// The rows: the creator's heading, 王老师, the others' heading, 李小明, 李家长.
		list.performItemClick(null, list.getHeaderViewsCount() + 3, 0);
		// Robolectric does not hand a finished screen's result back on its own, so the picker's
		// result code and intent are passed to the chat by hand.
		Shadows.shadowOf(chat).receiveResult(pick, Shadows.shadowOf(members).getResultCode(),
				Shadows.shadowOf(members).getResultIntent());
		// The picked name is put after the "@", followed by a space.
		assertEquals("@李小明 ", input.getText().toString());
	}

	@Test
	public void aMessageForwardedFromItsChatReachesTheChosenConversation() throws Exception {
		XMPPConnection student = phone("102");
		XMPPConnection parent = phone("103");
		PacketCollector parentInbox = parent.createPacketCollector(new PacketTypeFilter(Message.class));
		Main main = AppDriver.main("wanglaoshi", "secret1");
		startChatService(main);
		parent.sendPacket(sent("101@127.0.0.1", "p-1", "{\"t\":0,\"msg\":\"您好\",\"userName\":\"李家长\"}"));
		student.sendPacket(sent("101@127.0.0.1", "s-1", "{\"t\":0,\"msg\":\"明天春游\",\"userName\":\"李小明\"}"));
		// Both incoming messages are stored before the chat opens, so the forward screen has two
		// conversations to offer.
		StubServerRule.waitUntil("the messages", () -> XmppDbTool.getInstance(main).selectOneMessage("p-1") != null
				&& XmppDbTool.getInstance(main).selectOneMessage("s-1") != null);
		FleafChatView chat = AppDriver.open(FleafChatView.class, chatFromProfile(main));
		ListView messages = (ListView) chat.findViewById(R.id.view_chat_content_listview);
		// The student's chat holds only the student's own message.
		StubServerRule.waitUntil("the chat", () -> rows(messages) == 1);

		ForwardActivity forward = forwardFirstMessage(chat);
		ListView targets = (ListView) forward.findViewById(R.id.listView);
		// Two targets, the parent's conversation and the student's, in either order.
		StubServerRule.waitUntil("the conversations to forward to", () -> rows(targets) == 2);
		// The parent's index is found from the first row's name, since the order of the two rows
		// is not fixed.
		int toParent = row(targets, 0, R.id.tv_name).equals("李家长") ? 0 : 1;
		targets.performItemClick(null, targets.getHeaderViewsCount() + toParent, 0);
		// Forwarding asks for confirmation in a dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
		FleafChatView toTheParent = AppDriver.open(FleafChatView.class, AppDriver.waitForNext(forward));

		JsonObject body = JsonParser.parseString(nextMessage(parentInbox).getBody()).getAsJsonObject();
		assertEquals("明天春游", body.get("msg").getAsString());
		ListView sentToParent = (ListView) toTheParent.findViewById(R.id.view_chat_content_listview);
		// The parent's chat shows the parent's earlier message first and the forwarded one after
		// it.
		StubServerRule.waitUntil("the parent's chat", () -> rows(sentToParent) == 2);
		assertEquals("您好 明天春游", row(sentToParent, 0, R.id.item_chat_words) + " "
				+ row(sentToParent, 1, R.id.item_chat_words));
	}

	@Test
	public void aMessageForwardedToAGroupOfTheGroupsListReachesItsMembers() throws Exception {
		// The parent's phone is logged in and collecting before anything is forwarded.
		PacketCollector parentInbox = phone("103").createPacketCollector(new PacketTypeFilter(Message.class));
		ForwardActivity forward = forwardTheStudentsMessage();
		// The group entry opens the list of the user's groups.
		forward.findViewById(R.id.tv_group).performClick();
		StudentsGroupActivity groups = AppDriver.open(StudentsGroupActivity.class, AppDriver.waitForNext(forward));
		ListView list = (ListView) groups.findViewById(R.id.listView);
		// The teacher has exactly one group in the test data.
		StubServerRule.waitUntil("the groups", () -> rows(list) == 1);
		assertEquals("三年级一班家校群", row(list, 0, R.id.tv_name));
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
		// Opening the chat checks the screen the confirmation started.
		AppDriver.open(FleafChatView.class, AppDriver.waitForNext(groups));

		Message received = nextMessage(parentInbox);
		// A message forwarded to a group also reaches the other members through the relay.
		assertTrue(received.getFrom(), received.getFrom().startsWith("groupnull@iphone-feedback/"));
		String body = received.getBody();
		assertEquals("明天春游", JsonParser.parseString(body.substring(0, body.indexOf("[$#"))).getAsJsonObject().get("msg")
				.getAsString());
	}

	@Test
	public void aMessageForwardedToAContactFoundBySearchReachesHim() throws Exception {
		PacketCollector parentInbox = phone("103").createPacketCollector(new PacketTypeFilter(Message.class));
		ForwardActivity forward = forwardTheStudentsMessage();
		forward.findViewById(R.id.et_search_keyword).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		EditText key = (EditText) search.findViewById(R.id.et_search_keyword);
		key.setText("李家长");
		ListView found = (ListView) search.findViewById(R.id.searchList);
		// A search from here also loads the contacts that the next search looks through: the user
		// searches again once the app has loaded them.
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The app loads the contacts with AsyncTasks on the shared pool, which runs real threads
		// here.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		StubServerRule.waitUntil("the contacts", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		// The same search again, now that the contacts are loaded.
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		StubServerRule.waitUntil("the search", () -> rows(found) == 1);
		// The result list has no header view, so position 0 is the single person found.
		found.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
		AppDriver.open(FleafChatView.class, AppDriver.waitForNext(forward));
		assertEquals("明天春游", JsonParser.parseString(nextMessage(parentInbox).getBody()).getAsJsonObject().get("msg")
				.getAsString());
	}

	/**
	 * A picture goes both ways: the student's app uploads one and sends its resource, the open
	 * chat shows its thumbnail from the server; the teacher sends one from the gallery.
	 */
	@Test
	public void aPictureIsUploadedAndSentAndItsThumbnailShowsAtTheOtherEnd() throws Exception {
		XMPPConnection student = phone("102");
		PacketCollector inbox = student.createPacketCollector(new PacketTypeFilter(Message.class));
		Main main = AppDriver.main("wanglaoshi", "secret1");
		startChatService(main);
		// The controller is kept so that a new intent can be delivered to the same chat screen
		// later.
		ActivityController<FleafChatView> chatting = Robolectric.buildActivity(FleafChatView.class, chatFromProfile(main))
				.setup();
		FleafChatView chat = chatting.get();
		ListView messages = (ListView) chat.findViewById(R.id.view_chat_content_listview);
		// The wait lasts until the chat's list shows, so its history has loaded before the picture
		// arrives.
		StubServerRule.waitUntil("the chat's history", () -> messages.isShown());

		// The student's app uploads its picture and sends the resource that the answer gives.
		RequestBody upload = new MultipartBuilder().type(MultipartBuilder.FORM).addFormDataPart("file", "class.png",
				RequestBody.create(MediaType.parse("image/png"), png(36, 24))).build();
		// Uploaded to the stub server under user 102, as the student's app would upload it.
		String answer = new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + StubServer.DEFAULT_PORT
				+ "/xiaoxun/services/lexin/resource/user/102/upload").post(upload).build()).execute().body().string();
		// The first entry of the answer's resourceList, written back as JSON text, becomes the
		// message body.
		String resource = JsonParser.parseString(answer).getAsJsonObject().getAsJsonArray("resourceList").get(0).toString();
		student.sendPacket(sent("101@127.0.0.1", "s-2", resource));
		StubServerRule.waitUntil("the picture", () -> rows(messages) == 1);
		ViewGroup pictures = (ViewGroup) messages.getAdapter().getView(messages.getHeaderViewsCount(), null, messages)
				.findViewById(R.id.item_chat_pictures);
		// A bitmap 36 pixels wide shows that the app fetched and decoded the uploaded picture.
		StubServerRule.waitUntil("the thumbnail", () -> ((ImageView) pictures.getChildAt(0)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) pictures.getChildAt(0)).getDrawable()).getBitmap().getWidth() == 36);

		// The gallery (not run here) leaves the picked picture in Bimp.drr and brings the chat back
		// with the action that UIhelper.goBack gives it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The picture is put where a camera would store it, on the mounted external storage.
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/desk.png");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), png(40, 30));
		// Bimp.drr is static, so it is cleared first and nothing left by an earlier test is sent
		// along.
		Bimp.drr.clear();
		Bimp.drr.add(photo.getPath());
		// The new intent carries PICTURES_ACTION, which makes the chat send the pictures listed in
		// Bimp.drr.
		chatting.newIntent(new Intent(chat, FleafChatView.class).setAction(FleafChatView.PICTURES_ACTION));
		// The picture goes out through ChatService, which the test starts as the system would.
		Intent send = started(main, ChatService.class);
		sending = Robolectric.buildService(ChatService.class, send).create();
		sending.get().onStartCommand(send, 0, 1);

		Message received = nextMessage(inbox);
		JsonObject bean = JsonParser.parseString(received.getBody()).getAsJsonObject();
		// Type 1 for a picture, sent under the teacher's name.
		assertEquals("1 王老师", bean.get("t").getAsInt() + " " + bean.get("userName").getAsString());
		try (InputStream thumb = new URL(bean.get("thumb").getAsString()).openStream()) {
			// A width of 40 shows that the thumbnail is of the picture picked from the gallery.
			assertEquals(40, ImageIO.read(thumb).getWidth());
		}
		String uuid = (String) received.getProperty("id");
		StubServerRule.waitUntil("the picture sent", () -> XmppDbTool.getInstance(chat).selectOneMessage(uuid)
				.getSendStatus() == 0);
	}

	@Test
	public void aFriendApplicationShowsAsTheNewFriendsMarkAfterThePoll() throws Exception {
		Main teacher = AppDriver.main("wanglaoshi", "secret1");
		View mark = openContacts(teacher).findViewById(R.id.new_friends_icon);
		// The mark is hidden before any application exists.
		assertEquals(View.GONE, mark.getVisibility());
		// User 102 applies to befriend user 101 with a note, as the student's app would.
		post("xiaoxun/services/lexin/102/friend/101/apply", "script=" + URLEncoder.encode("我是李小明", "UTF-8"));
		// Only the poll service's next check of the server shows the mark.
		Intent intent = started(teacher, MessageService.class);
		poll = Robolectric.buildService(MessageService.class, intent).create();
		poll.get().onStartCommand(intent, 0, 1);
		StubServerRule.waitUntil("the new friends mark", () -> mark.getVisibility() == View.VISIBLE);
	}

	@Test
	public void aGroupShowsItsInfoAndMembersAndKeepsTheMessageSetting() {
		GroupInfoActivity info = AppDriver.groupInfo("wanglaoshi", "secret1", "三年级一班家校群");
		ViewGroup tiles = (ViewGroup) info.findViewById(R.id.member_layout);
		// The member count text is the app's own string, formatted with 3.
		assertEquals(info.getString(R.string.group_member_count, 3), text(info.getWindow().getDecorView(),
				R.id.tv_group_memb_count));
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < tiles.getChildCount(); i++) {
			// Each tile's second child holds its name; the last tile is the add-member button.
			names.append(((TextView) ((ViewGroup) tiles.getChildAt(i)).getChildAt(1)).getText()).append(' ');
		}
		assertEquals("王老师 李小明 李家长 " + info.getString(R.string.add_member) + " ", names.toString());

		info.findViewById(R.id.group_info_setting_layout).performClick();
		// Picks "receive without alert" from the settings popup.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_receive_unalert)
				.performClick();
		String[] settings = info.getResources().getStringArray(R.array.group_msg_setting_arrary);
		TextView setting = (TextView) info.findViewById(R.id.tv_group_info_setting);
		// The second entry of the settings array is what the screen shows after the choice.
		StubServerRule.waitUntil("the setting", () -> settings[1].equals(setting.getText().toString()));
		// The server stores the setting under the group's sets, keyed by the user id 101, as "1".
		assertEquals("1", stub.server.store.find("chat.forums", "id", "31").getAsJsonObject("sets").get("101")
				.getAsString());

		info.findViewById(R.id.group_member_layout).performClick();
		GroupMemberActivity members = AppDriver.open(GroupMemberActivity.class, AppDriver.waitForNext(info));
		ListView list = (ListView) members.findViewById(R.id.listView);
		StubServerRule.waitUntil("the members", () -> rows(list) == 5);
		assertEquals("[" + members.getString(R.string.role_creater) + ", 王老师, " + members.getString(R.string.role_ordinary)
				+ ", 李小明, 李家长]", memberRows(list).toString());
	}

	@Test
	public void theCreatorRenamesTheGroupAndMakesAMemberAdmin() {
		GroupInfoActivity info = AppDriver.groupInfo("wanglaoshi", "secret1", "三年级一班家校群");
		// Tapping the name opens a dialog with an edit field.
		info.findViewById(R.id.tv_group_name).performClick();
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.dialog_et)).setText("三一班家长群");
		rename.findViewById(R.id.dialog_button_positive).performClick();
		TextView name = (TextView) info.findViewById(R.id.tv_group_name);
		StubServerRule.waitUntil("the new name", () -> "三一班家长群".equals(name.getText().toString()));
		// The new name must also be stored on the server's record of group 31.
		assertEquals("三一班家长群", stub.server.store.find("chat.forums", "id", "31").get("name").getAsString());

		info.findViewById(R.id.group_member_layout).performClick();
		GroupMemberActivity members = AppDriver.open(GroupMemberActivity.class, AppDriver.waitForNext(info));
		ListView list = (ListView) members.findViewById(R.id.listView);
		StubServerRule.waitUntil("the members", () -> rows(list) == 5);
		// The menu switches the list to ticking, and the header's action button then confirms the
		// choice.
		memberMenu(members, R.id.ll_add_admin_setting);
		tick(list, "李小明");
		members.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		// Six rows, because an admins' heading appears along with the new admin.
		StubServerRule.waitUntil("the new admin", () -> rows(list) == 6);
		assertEquals("[" + members.getString(R.string.role_creater) + ", 王老师, " + members.getString(R.string.role_admin)
				+ ", 李小明, " + members.getString(R.string.role_ordinary) + ", 李家长]", memberRows(list).toString());

		// The admins listed, each with its action to cancel the role by name.
		memberMenu(members, R.id.ll_delete_admin_setting);
		// The cancel control is read on a view built fresh from the adapter at the member's row.
		TextView cancel = (TextView) list.getAdapter().getView(memberRows(list).indexOf("李小明") + list.getHeaderViewsCount(),
				null, list).findViewById(R.id.tv_admin_cancel);
		assertEquals("取消", cancel.getText().toString());
		cancel.performClick();
		StubServerRule.waitUntil("the admin cancelled", () -> rows(list) == 5);
		// With its only admin cancelled, the group's admins list is empty on the server.
		assertEquals("[]", stub.server.store.find("chat.forums", "id", "31").get("admins").toString());
	}

	@Test
	public void aMemberRemovedFromTheGroupIsAddedBackFromTheContacts() {
		GroupInfoActivity info = AppDriver.groupInfo("wanglaoshi", "secret1", "三年级一班家校群");
		info.findViewById(R.id.group_member_layout).performClick();
		GroupMemberActivity members = AppDriver.open(GroupMemberActivity.class, AppDriver.waitForNext(info));
		ListView list = (ListView) members.findViewById(R.id.listView);
		StubServerRule.waitUntil("the members", () -> rows(list) == 5);
		// Switches the list to ticking members for removal.
		memberMenu(members, R.id.ll_delete_group_members);
		tick(list, "李家长");
		members.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		// Removal asks for confirmation.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
		// Four rows, with the parent gone, and possibly their heading kept.
		StubServerRule.waitUntil("the member removed", () -> rows(list) == 4 && !memberRows(list).contains("李家长"));

		// The contacts, with the members left marked, to add from.
		memberMenu(members, R.id.ll_add_group_members);
		// The intent is kept, since the contacts screen's result has to be passed back under it.
		Intent toContacts = AppDriver.waitForNext(members);
		ContactsActivity contacts = AppDriver.open(ContactsActivity.class, toContacts);
		ExpandableListView people = (ExpandableListView) contacts.findViewById(R.id.view_contacts_elv);
		StubServerRule.waitUntil("the contacts", () -> people.getExpandableListAdapter() != null);
		// The third group lists the parents; the member who was removed is there to be picked.
		assertEquals("家长 1: 李家长", shown(people).get(2));
		tapContact(people, 2, 0);
		contacts.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		// The contacts screen finishes once the server has added the member.
		StubServerRule.waitUntil("the member added", () -> contacts.isFinishing());
		// Robolectric does not deliver the contacts screen's result, so it is passed to the
		// members screen by hand.
		Shadows.shadowOf(members).receiveResult(toContacts, 0, Shadows.shadowOf(contacts).getResultIntent());
		StubServerRule.waitUntil("the member back", () -> memberRows(list).contains("李家长"));
		// All three user ids are members of group 31 again on the server.
		assertEquals("[\"101\",\"102\",\"103\"]", stub.server.store.find("chat.forums", "id", "31").get("members").toString());
	}

	@Test
	public void aMemberLeavesTheGroup() {
		// Logs in as the student, who is a member but not the creator, so the screen offers
		// leaving.
		GroupInfoActivity info = AppDriver.groupInfo("lixiaoming", "secret2", "三年级一班家校群");
		info.findViewById(R.id.tv_operate_group).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
		StubServerRule.waitUntil("the group left", () -> info.isFinishing());
		// Only the student's id has gone from group 31's members.
		assertEquals("[\"101\",\"103\"]", stub.server.store.find("chat.forums", "id", "31").get("members").toString());
	}

	@Test
	public void theOrganisationListShowsTheSchoolsClassesAndTheirPeople() {
		Main main = AppDriver.main("wanglaoshi", "secret1");
		// This button opens the organisation screen, from which groups are made.
		openContacts(main).findViewById(R.id.view_contacts_new_groups).performClick();
		OrgnizationActivity organisation = AppDriver.open(OrgnizationActivity.class, AppDriver.waitForNext(main));
		ExpandableListView list = (ExpandableListView) organisation.findViewById(R.id.view_contacts_elv);
		StubServerRule.waitUntil("the organisation", () -> list.getExpandableListAdapter() != null);
		// Classes show collapsed, with their counts but no members.
		assertEquals("[三年级一班 3:, 三年级二班 0:]", shown(list).toString());
		// A click on the group header expands it, and the app loads the class's people.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), 0);
		StubServerRule.waitUntil("the class's people", () -> list.isGroupExpanded(0));
		assertEquals("三年级一班 3: 王老师, 李小明, 李家长", shown(list).get(0));
	}

	@Test
	public void aGroupOfPeopleChosenInTheOrganisationIsCreatedAndItsChatOpens() {
		Main main = AppDriver.main("wanglaoshi", "secret1");
		openContacts(main).findViewById(R.id.view_contacts_new_groups).performClick();
		OrgnizationActivity organisation = AppDriver.open(OrgnizationActivity.class, AppDriver.waitForNext(main));
		ExpandableListView list = (ExpandableListView) organisation.findViewById(R.id.view_contacts_elv);
		StubServerRule.waitUntil("the organisation", () -> list.getExpandableListAdapter() != null);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), 0);
		StubServerRule.waitUntil("the class's people", () -> list.isGroupExpanded(0));
		// The second and third people are ticked, and the user creates the group with them.
		tapContact(list, 0, 1);
		tapContact(list, 0, 2);
		organisation.findViewById(R.id.widget_header_tweet_text_operate).performClick();

		FleafChatView chat = AppDriver.open(FleafChatView.class, AppDriver.waitForNext(organisation));
		assertEquals("王老师、李小明、李家长", text(chat.findViewById(R.id.widget_header_box), R.id.widget_header_title));
		JsonObject group = stub.server.store.find("chat.forums", "name", "王老师、李小明、李家长");
		// The user who created it is its creator, and all three people are its members.
		assertEquals("101 [\"101\",\"102\",\"103\"]", group.get("creater").getAsString() + " " + group.get("members"));
	}

	@Test
	public void aFriendIsRemovedFromHisProfile() throws Exception {
		// Friends already: the student applied, the teacher agreed on his other phone.
		post("xiaoxun/services/lexin/102/friend/101/apply", "script=");
		get("xiaoxun/services/lexin/friend/101/apply/deel?agree=true&ids="
				+ stub.server.store.list("chat.applies").get(0).getAsJsonObject().get("friend_id").getAsString());
		Main main = AppDriver.main("wanglaoshi", "secret1");
		ExpandableListView contacts = openContacts(main);
		// The friends' group, the first one, now holds the student.
		assertEquals("我的好友 1: 李小明", shown(contacts).get(0));
		tapContact(contacts, 0, 0);
		SignatureActivity profile = AppDriver.open(SignatureActivity.class, AppDriver.waitForNext(main));
		TextView more = (TextView) profile.findViewById(R.id.widget_header_tweet_text_operate);
		// A friend's profile offers "more" (with the removal) once loaded.
		StubServerRule.waitUntil("the friend's profile", () -> more.isShown()
				&& profile.getString(R.string.opmore).equals(more.getText().toString()));
		more.performClick();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.ll_delete_friend).performClick();
		StubServerRule.waitUntil("the friend removed", () -> profile.isFinishing());
		// The profile's result code is checked as the value the test expects.
		assertEquals(10001, Shadows.shadowOf(profile).getResultCode());
		// The server no longer holds any friendship.
		assertEquals("[]", stub.server.store.list("chat.friends").toString());
	}

	@Test
	public void aFriendFoundBySearchIsAddedWhenTheOtherAgrees() {
		Main teacher = AppDriver.main("wanglaoshi", "secret1");
		openContacts(teacher);
		ExpandableListView contacts = (ExpandableListView) teacher.findViewById(R.id.view_contacts_elv);
		// Opens the screen listing friend applications.
		contacts.findViewById(R.id.view_contacts_new_friends).performClick();
		NewfriendsView applies = AppDriver.open(NewfriendsView.class, AppDriver.waitForNext(teacher));
		// Its header action opens the search for people to add.
		applies.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		AddfriendsView search = AppDriver.open(AddfriendsView.class, AppDriver.waitForNext(applies));
		((EditText) search.findViewById(R.id.view_contacts_addfriends_search_et)).setText("李小明");
		search.findViewById(R.id.view_contacts_addfriends_search_tv).performClick();
		ListView found = (ListView) search.findViewById(R.id.view_contacts_addfriends_list);
		// The adapter is only set once the answer arrives, so its presence is part of the wait.
		StubServerRule.waitUntil("the search", () -> found.getAdapter() != null && rows(found) == 1);
		assertEquals("李小明", row(found, 0, R.id.view_contact_add_friend_name_tv));
		// The result list has no header, so adapter row 0 is the person found.
		found.getAdapter().getView(0, null, found).findViewById(R.id.view_contact_add_friend_add_btn).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		((EditText) confirm.findViewById(R.id.dialog_et)).setText("我是王老师");
		confirm.findViewById(R.id.dialog_button_positive).performClick();
		// Once the application is sent, the row shows the waiting mark.
		StubServerRule.waitUntil("the application", () -> found.getAdapter().getView(0, null, found)
				.findViewById(R.id.view_contact_add_friend_waiting_tv).getVisibility() == View.VISIBLE);

		// A second Main screen logs in as the student; both screens run in the same test.
		Main student = AppDriver.main("lixiaoming", "secret2");
		contacts = openContacts(student);
		contacts.findViewById(R.id.view_contacts_new_friends).performClick();
		Intent toApplies = AppDriver.waitForNext(student);
		applies = AppDriver.open(NewfriendsView.class, toApplies);
		ListView list = (ListView) applies.findViewById(R.id.view_contacts_newfriends_list);
		// The student sees one application, with the teacher's name and note.
		StubServerRule.waitUntil("the applications", () -> list.getAdapter() != null && rows(list) == 1);
		assertEquals("王老师 我是王老师", row(list, 0, R.id.view_contact_new_friend_name_tv,
				R.id.view_contact_new_friend_script_tv));
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.view_contact_new_friend_agreen_btn)
				.performClick();
		// The row disappears once the agreement is accepted.
		StubServerRule.waitUntil("the agreement", () -> rows(list) == 0);
		applies.findViewById(R.id.widget_header_back).performClick();
		// The applications screen's result goes back to the student's Main with request code 5 by
		// hand, which makes Main reload the contacts.
		Shadows.shadowOf(student).receiveResult(toApplies, 5, Shadows.shadowOf(applies).getResultIntent());
		// The lambda needs a variable that is never reassigned, and contacts was assigned twice,
		// so it gets a copy.
		ExpandableListView studentContacts = contacts;
		StubServerRule.waitUntil("the new friend", () -> shown(studentContacts).get(0).equals("我的好友 1: 王老师"));
		// The server holds the new friendship with uid 101 and fuid 102.
		assertTrue(stub.server.store.list("chat.friends").toString().contains("{\"uid\":\"101\",\"fuid\":\"102\"}"));
	}
}
