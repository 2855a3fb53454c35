/*
 * Start command for the stand-in servers used in place of the outside store service and OPDS
 * catalogs: runs the catalog and the store stand-ins on 127.0.0.1 and prints their addresses.
 */
package stubserver;

/**
 * java -cp CLASSES stubserver.StubServers [port]
 *
 * With a port P the catalog listens on P and the store on P+1; without one (or 0) both take free
 * ports. Run from the project folder, or set -Dstubserver.data to the stubs/server/data folder.
 * Runs until the process is ended.
 */
public final class StubServers {

	private StubServers() {
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		CatalogServer catalog = new CatalogServer(port);
		StoreServer store = new StoreServer(port == 0 ? 0 : port + 1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			catalog.stop();
			store.stop();
		}));
		System.out.println("OPDS catalog:   " + catalog.getCatalogUrl());
		System.out.println("Store base URL: " + store.getBaseUrl());
		System.out.println("  store API:    " + store.getBaseUrl() + StoreServer.API_PATH);
		System.out.println("  download:     " + store.getBaseUrl() + StoreServer.SERVICE_PATH);
		System.out.println("  web store:    " + store.getBaseUrl() + StoreServer.WEB_STORE_PATH);
		System.out.flush();
	}
}
