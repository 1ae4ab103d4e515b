// Part of the backend stand-in (see StubServer): chat and contacts (people, friends, groups, conversations).
package stubserver;

/**
 * The API of chat and contacts (people, friends, groups, conversations), answered from the store.
 */
public class ChatApi {

	static void register(StubServer server) {
	}
}
