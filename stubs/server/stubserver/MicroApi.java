// Part of the backend stand-in (see StubServer): micro-lessons, RSS and the other content pages.
package stubserver;

/**
 * The API of micro-lessons, RSS and the other content pages, answered from the store.
 */
public class MicroApi {

	static void register(StubServer server) {
	}
}
