// Part of the backend stand-in (see StubServer): the class feed (tweets, comments, likes, votes).
package stubserver;

/**
 * The API of the class feed (tweets, comments, likes, votes), answered from the store.
 */
public class FeedApi {

	static void register(StubServer server) {
	}
}
