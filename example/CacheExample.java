/*
 * Walks through the cache API end to end. It stores map data at paths in a tree cache named users,
 * then reads back a key, the children of /users and the subtree under /users/bob. It stores a Date
 * whole in a POJO cache. It then starts the evictor with a one-second time to live, polls both
 * caches until they are empty or thirty seconds pass, and shuts the evictor down.
 */
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.tc.cache.CacheFactory;
import org.tc.cache.ITerracottaCache;
import org.tc.cache.evictor.EvictionScheduler;

/**
 * Plays an application that uses the cache library. Run it from the repository root with
 * "mvn -q compile exec:exec", so that config/evictor.properties is found.
 */
public class CacheExample {

    public static void main(String[] args) throws Exception {
        ITerracottaCache users = CacheFactory.getInstance().getCache("users");
        Map<String, String> ann = new HashMap<String, String>();
        ann.put("name", "Ann");
        users.put("/users/ann", ann);
        // The three-argument put adds one key to the node's map, so /users/bob is made without
        // building a map first.
        users.put("/users/bob", "name", "Bob");
        users.put("/users/bob/address", "city", "Oslo");
        System.out.println("Name at /users/bob: " + users.get("/users/bob", "name"));
        System.out.println("Children of /users: " + users.getChildrenNames("/users"));
        // Calling get with a path alone returns a cache that holds that node and its descendants,
        // so this prints /users/bob and /users/bob/address.
        System.out.println("Subtree of /users/bob: " + users.get("/users/bob").getAllFqns());

        ITerracottaCache objects = CacheFactory.getInstance().getCache("objects", CacheFactory.CACHE_TYPE_POJOCACHE);
        objects.putObject("/started", new Date());
        System.out.println(objects.print("/started"));

        EvictionScheduler.init();
        // If the settings leave eviction disabled, the tests show this setter is ignored, and the
        // loop below then runs until its deadline.
        EvictionScheduler.setTimeToLiveSeconds(1);
        System.out.println("Waiting for the evictor, TTL " + EvictionScheduler.getTimeToLiveSeconds() + " s, trigger "
                + EvictionScheduler.getReaperIntervalTrigger());
        long deadline = System.currentTimeMillis() + 30000;
        // Polls every 200 ms. The 30000 ms deadline bounds the wait when no evictor run ever
        // empties the caches.
        while (users.getNumberOfNodes() + objects.getNumberOfNodes() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        System.out.println("Left after eviction: " + users.getNumberOfNodes() + " tree nodes, "
                + objects.getNumberOfNodes() + " objects");
        EvictionScheduler.shutdown();
    }
}
