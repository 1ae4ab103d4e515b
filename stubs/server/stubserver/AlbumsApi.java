// Part of the backend stand-in (see StubServer): class and group albums.
package stubserver;

/**
 * The API of class and group albums, answered from the store.
 */
public class AlbumsApi {

	static void register(StubServer server) {
	}
}
