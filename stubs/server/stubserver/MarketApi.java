// Part of the backend stand-in (see StubServer): the second-hand market (opencampus/trade).
package stubserver;

/**
 * The API of the second-hand market (opencampus/trade), answered from the store.
 */
public class MarketApi {

	static void register(StubServer server) {
	}
}
