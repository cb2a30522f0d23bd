package mongostandin;

import cn.dornetec.springboot.SpringbootApplication;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for the platform's MongoDB server: starts the in-memory MongoDB server of
 * de.bwaldvogel:mongo-java-server on 127.0.0.1 (port from -Dmongo.standin.port, default 27017),
 * then starts the platform itself. Data lives only as long as this process.
 */
public class MongoStandIn {

	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		return server;
	}

	public static void main(String[] args) {
		int port = Integer.parseInt(System.getProperty("mongo.standin.port", "27017"));
		start(port);
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
		SpringbootApplication.main(args);
	}
}
